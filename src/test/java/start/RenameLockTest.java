/*
 * Pairs a lock, opens its info page and renames it through the name row. It checks that the app
 * returns to the a_DeleteableListInfo page, and that the new name is both stored for the lock's
 * device id and shown.
 */
package start;

import static start.LockJobs.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.a_DeleteableListInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cloud.CloudServer;
import nfc.api.general_fun.String_Byte;
import stubs.lock.BleLock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.renamelock")   // a sandbox of its own: a fresh app process
public class RenameLockTest {

    @Test
    public void aLockIsRenamedFromItsPage() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Ida", "ida@example.com", "latch-6");
        BleLock lock = LockJobs.pairedLock(main, "B3C4D5E6", 0x09, 0x0a01, "Front");
        AppHost.click(main.findViewById(R.id.img_info));
        View rename = main.findViewById(R.id.rl_name);
        // A height above zero shows the row has been laid out with room, not only marked visible.
        assertTrue(rename.isShown() && rename.getHeight() > 0);
        AppHost.click(rename);
        AppHost.type(main, R.id.edt_original, "Back door");
        AppHost.click(page(main).getView().findViewById(R.id.rightMenuBtn));
        assertTrue(String.valueOf(page(main)), page(main) instanceof a_DeleteableListInfo);
        // The name is looked up in storage by the lock's device id in hex, so this checks the
        // saved value rather than the screen.
        assertEquals("Back door", Infos.singleton().getLockNameByDID(String_Byte.bytArrayToHex(lock.did)));
        assertEquals("Back door", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
        lock.stop();
    }
}
