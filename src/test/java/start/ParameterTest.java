/*
 * Pairs a lock and opens the row tagged "0a" in its parameter list, where the relock delay read
 * from the lock must be 5. It turns the picker to 12 and confirms, goes back and syncs. It then
 * waits until the lock stub holds 12 as the first byte of its parameter 0x0a.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.ble.quaretor.R;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudServer;
import stubs.lock.BleLock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.parameter")   // a sandbox of its own: a fresh app process
public class ParameterTest {

    @Test
    public void aRelockDelayChangedOnTheParameterPage_reachesTheLockAtTheNextSync() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Gus", "gus@example.com", "ward-4");
        BleLock lock = LockJobs.pairedLock(main, "E5F6A7B8", 0x05, 0x0a01, "Shed");

        AppHost.click(main.findViewById(R.id.img_info));
        AppHost.click(main.findViewById(R.id.RL_param));
        AppHost.click(main.findViewById(R.id.ll_param_list).findViewWithTag("0a"));
        assertEquals("5", ((TextView) main.findViewById(R.id.tv_lock_delay)).getText().toString());   // the lock's own, from the sync
        AppHost.click(main.findViewById(R.id.ll_relock_delay));
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker wheel = picker.findViewById(R.id.picker_num);
        wheel.setValue(12);                 // the wheel turned to 12, as a finger turns it
        // NumberPicker.setValue does not notify the listener, so the listener the app registered
        // is called by hand with old value 5 and new value 12.
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, 5, 12);
        picker.dismiss();
        AppHost.settle();
        AppHost.click(main.findViewById(R.id.ConfirmBtn));
        // After the confirm, the parameter fragment is still in realtabcontent. The two back
        // presses then head back toward the lock list, whose sync icon is awaited.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof ParamActivity_1);
        main.onBackPressed();
        main.onBackPressed();
        LockJobs.runUntil("the lock list", () -> main.findViewById(R.id.img_sync) != null);
        AppHost.click(main.findViewById(R.id.img_sync));
        LockJobs.runUntil("the lock's relock delay", () -> lock.parameters.get(0x0a)[0] == 12);
        lock.stop();
    }
}
