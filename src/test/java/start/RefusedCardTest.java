/*
 * Pairs a lock, has the stub record a card it does not know, and syncs. It then checks the refusal
 * both in the lock's log table and on the lock's Logs page.
 */
package start;

import static org.junit.Assert.assertTrue;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cloud.CloudServer;
import nfc.api.general_fun.String_Byte;
import stubs.lock.BleLock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.refusedcard")   // a sandbox of its own: a fresh app process
public class RefusedCardTest {
    @Test
    public void aCardTheLockDoesNotKnow_showsOnItsLogsPage() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Lou", "lou@example.com", "strike-6");
        BleLock lock = LockJobs.pairedLock(main, "B7C8D9E0", 0x0F, 0x0a01, "Porch");
        lock.presentCard();                 // someone holds an unknown card to it: refused
        AppHost.click(main.findViewById(R.id.img_sync));
        String did = String_Byte.bytArrayToHex(lock.did);
        // The query binds "26" as the Event value, and the wait ends once the synced log holds
        // such a row.
        LockJobs.runUntil("the refusal in the lock's log", () -> Infos.singleton().W_db_Open("Run",
                "select * from tbLog_" + did + " where Event=?", new String[]{"26"}, main, true, null, "").getCount() > 0);
        // The Logs page is opened only after the sync's session has finished.
        LockJobs.runUntil("the sync's end", LockJobs::sessionOver);
        AppHost.click(main.findViewById(R.id.img_logs));
        String refused = main.getString(R.string.Tran_log_Unknown_Card);
        // The check uses contains rather than equals, so a row whose text holds more around the
        // refusal string still counts.
        LockJobs.runUntil("the refusal on the Logs page", () -> AppHost.texts(main).stream().anyMatch(t -> t.contains(refused)));
        lock.stop();
    }
}
