/*
 * Checks that pressing Continue on the restart prompt without power-resetting the lock brings the
 * prompt back, and that no Bluetooth failure appears while it waits. After that, the update still
 * succeeds. The test reuses FirmwareOfferTest's askToRestart and restartAndUpdate.
 */
package start;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.melrato.ble.quaretor.R;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudServer;
import stubs.lock.BleLock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.firmwarereset")   // a sandbox of its own: a fresh app process
public class FirmwareResetTest {

    @Test
    public void aLockThatChecksItsPowerUpLog_asksAgainUntilRestarted_thenTakesTheUpdate() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Ada", "ada@example.com", "bolt-3");
        BleLock lock = new BleLock("C3D4E5F6", new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A, 0x03}, 0x0a02, "2.0.1");
        Dialog ask = FirmwareOfferTest.askToRestart(main, lock);
        AppHost.click(ask.findViewById(R.id.positiveBtn));          // Continue, the lock not restarted: asked again
        // The latest dialog must be a different instance from ask, so the first prompt left on
        // screen cannot satisfy the wait.
        LockJobs.runUntil("the second ask", () -> ShadowDialog.getLatestDialog() != ask
                && AppHost.texts(main).contains(main.getString(R.string.LockFW_ResetPower_cont)));
        Dialog again = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));     // the user reads it; no link is left to fail
        AppHost.settle();
        // This would fail if the 20 simulated seconds had produced the BLE_133_cont failure
        // message.
        assertFalse(AppHost.texts(main).contains(main.getString(R.string.BLE_133_cont)));
        // The second prompt is passed, not ask, because that is the one whose Continue now
        // proceeds.
        FirmwareOfferTest.restartAndUpdate(main, lock, again, "2.1.0");
        lock.stop();
    }
}
