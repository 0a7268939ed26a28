/*
 * Pairs a fresh lock stub that holds a former admin's client, then waits for the post-pairing sync
 * to store log rows. It checks that the BLE failure text is absent and that the logs page lists
 * the pairing-success event. It also checks that the Users tab shows the held client as one to
 * confirm; PinCodeTest reuses assertToConfirm.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import cloud.CloudServer;
import nfc.api.general_fun.String_Byte;
import stubs.lock.BleLock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.pairsync")   // a sandbox of its own: a fresh app process
public class PairSyncTest {

    @Test
    public void theSyncAfterPairingFinishes_andTheLocksLogShowsOnItsLogsPage() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Dee", "dee@example.com", "latch-5");
        // The stub is built here rather than through pairedLock, so that holdClientToConfirm can
        // be called before the pairing and its sync.
        BleLock lock = new BleLock("A1B2C3D4", new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A, 0x01}, 0x0a01, "1.0.7");
        lock.holdClientToConfirm("Kit");        // a former admin's client, reported by the sync to be confirmed
        LockJobs.pair(main, lock, "Front door");
        String did = String_Byte.bytArrayToHex(lock.did);
        // Both conditions must hold: the session is over and a log row has LogSN above 0. The cast
        // makes SQLite compare LogSN as a number whatever the column's stored type.
        LockJobs.runUntil("the synced pairing log", () -> LockJobs.sessionOver()
                && Infos.singleton().W_db_Open("Run", "select * from tbLog_" + did + " where cast(LogSN as integer) > 0", null, main, true, null, "").getCount() > 0);
        String failed = main.getString(R.string.BLE_133_cont);
        assertFalse(AppHost.texts(main).contains(failed));

        LockJobs.runUntil("the lock's row", () -> main.findViewById(R.id.img_logs) != null);
        AppHost.click(main.findViewById(R.id.img_logs));
        ListView rows = main.findViewById(R.id.dataList);
        List<String> events = new ArrayList<>();
        // Only the children the ListView has laid out are walked, and hidden event views are
        // skipped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView event = rows.getChildAt(i).findViewById(R.id.logEvent);
            if (event != null && event.isShown()) events.add(event.getText().toString());
        }
        assertTrue(events.toString(), events.contains(main.getString(R.string.Tran_log_PairingOK)));

        Thread.sleep(600);                      // a person's pace: the tabs take no tap within 500 ms of the last
        AppHost.click(main.findViewById(R.id.rl_Clients));
        assertToConfirm(main, "Kit");
        lock.stop();
    }

    /** The Users list shows the client as one to confirm (a question mark), not as a phone. */
    static void assertToConfirm(QuaretorMain_1 main, String name) {
        LockJobs.runUntil("the users list", () -> AppHost.texts(main).contains(name));
        View row = CardAtLockTest.row(main.getWindow().getDecorView(), name);
        while (row.findViewById(R.id.img_customer) == null) row = (View) row.getParent();
        // The Robolectric shadow records the resource id the drawable came from, which is then
        // turned into its entry name for the comparison.
        int icon = shadowOf(((ImageView) row.findViewById(R.id.img_customer)).getDrawable()).getCreatedFromResId();
        assertEquals("icon_question", main.getResources().getResourceEntryName(icon));
    }
}
