/*
 * Drives the firmware update offered on a paired lock's info page, inside a Robolectric sandbox of
 * its own. askToRestart pairs the lock, opens its firmware page, downloads the image and starts
 * the update, then returns the dialog that asks for the lock's restart. restartAndUpdate takes
 * that dialog, power-resets the lock, confirms, waits until the lock reports the target version
 * with the link down, and closes the done message. The first test runs both helpers and then
 * checks that NFC taps and the info page still work. The second deletes the downloaded image
 * partway through and expects the update to end with no Bluetooth failure message.
 * FirmwareResetTest reuses both helpers in the same order.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melrato.ble.quaretor.R;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudServer;
import nfc.api.GlobalVar;
import stubs.lock.BleLock;
import stubs.lock.NfcLock;

/**
 * NfcLock is registered as a shadow for every test here, so the taps in the first test reach the
 * locks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcLock.class, instrumentedPackages = "sandbox.firmwareoffer")   // a sandbox of its own: a fresh app process
public class FirmwareOfferTest {

    @Test
    public void aLockOnOlderFirmware_isOfferedTheCataloguesNewerOne_andTakesItFromItsPage() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Eve", "eve@example.com", "hasp-8");
        // The lock starts on 1.0.7, and restartAndUpdate waits until it reports 1.1.0.
        BleLock lock = new BleLock("B2C3D4E5", new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A, 0x02}, 0x0a01, "1.0.7");
        restartAndUpdate(main, lock, askToRestart(main, lock), "1.1.0");
        // A second lock already on 1.1.0 is paired after the update, so the taps that follow cover
        // both an updated lock and one that never needed updating.
        BleLock other = LockJobs.pair(main, new BleLock("C4D5E6F7", new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A, 0x04}, 0x0a01, "1.1.0"), "Side");
        NfcTapTest.tap(lock);       // taps after the update open the locks, as before
        NfcTapTest.tap(other);
        assertTrue(lock.unlocked && other.unlocked);

        AppHost.click(main.findViewById(R.id.img_info));
        View info = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("a_DeleteableListInfoFragment").getView();
        // Both locks now report 1.1.0, so this field reads the same whichever lock's page is open.
        assertEquals("1.1.0", ((TextView) info.findViewById(R.id.edt_FW_version)).getText().toString());
        assertEquals("BLE Lever Lock", ((TextView) info.findViewById(R.id.edt_modalNM)).getText().toString());
        lock.stop();
        other.stop();
    }

    @Test
    @Config(instrumentedPackages = "sandbox.firmwaregone")   // a fresh app process again
    public void theImageRemovedFromDownloadsDuringTheUpdate_endsItWithoutABluetoothError() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Eve", "eve@example.com", "hasp-8");
        BleLock lock = new BleLock("B2C3D4E5", new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A, 0x02}, 0x0a01, "1.0.7");
        Dialog ask = askToRestart(main, lock);
        // The file name matches the lock's model 0x0a01 written in hex.
        File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "0a01");
        lock.onFirmwarePacket = image::delete;          // the downloaded image deleted once the lock has its first packet
        // The reset comes before Continue, as in restartAndUpdate, so the transfer starts rather
        // than the app asking again.
        lock.powerReset();
        AppHost.click(ask.findViewById(R.id.positiveBtn));
        // All three must hold together: the image is gone only once the first packet has arrived,
        // and the link down with no ActMode means the app has ended the session.
        LockJobs.runUntil("the update's end", () -> !image.exists() && GlobalVar.BLE_DisConnected && GlobalVar.ActMode.equals(""));
        assertFalse(AppHost.texts(main).contains(main.getString(R.string.BLE_133_cont)));   // no "Bluetooth connection failed"
        // The lock keeps 1.0.7 because the transfer never finished.
        assertEquals("1.0.7", lock.fwVersion);
        lock.stop();
    }

    /** The lock paired as "Gate", its firmware page's Download and Update: the ask to restart the lock. */
    static Dialog askToRestart(QuaretorMain_1 main, BleLock lock) {
        LockJobs.pair(main, lock, "Gate");
        AppHost.click(main.findViewById(R.id.img_info));
        // The row is polled for both existence and visibility, because findViewById may return
        // null or a hidden row until the page is ready.
        LockJobs.runUntil("the firmware update row", () -> {
            View update = main.findViewById(R.id.rl_FW_1);
            return update != null && update.getVisibility() == View.VISIBLE;
        });
        AppHost.click(main.findViewById(R.id.rl_FW_1));
        View page = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("FW_UpdateFormFragment").getView();
        AppHost.click(page.findViewById(R.id.rl_fw_update));            // Download Firmware
        // The same button is tapped twice: the download's end shows as its label changing to
        // UI_fw_update_btn, and only then does the second tap start the update.
        LockJobs.runUntil("the downloaded image", () -> ((TextView) page.findViewById(R.id.tv_fw_download)).getText()
                .toString().equals(main.getString(R.string.UI_fw_update_btn)));
        AppHost.click(page.findViewById(R.id.rl_fw_update));            // Update Firmware
        // The restart is left to the caller, which decides whether to power-reset before pressing
        // Continue.
        return AppHost.waitForDialog(main.getString(R.string.LockFW_ResetPower_cont));
    }

    /** The lock's power reset, Continue, the update to version and the done message's Close. */
    static void restartAndUpdate(QuaretorMain_1 main, BleLock lock, Dialog ask, String version) {
        // This must come before the Continue click; without the reset the app asks again, as
        // FirmwareResetTest shows.
        lock.powerReset();
        AppHost.click(ask.findViewById(R.id.positiveBtn));
        LockJobs.runUntil("the lock on the new firmware", () -> version.equals(lock.fwVersion) && GlobalVar.BLE_DisConnected);

        assertFalse(AppHost.texts(main).contains(main.getString(R.string.BLE_133_cont)));   // no "Bluetooth connection failed"

        // The success dialog is waited for but not tapped.
        AppHost.waitForDialog(main.getString(R.string.FW_Update_OK_cont));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));   // left open, the app syncs the lock itself
        LockJobs.runUntil("the firmware-done message", () -> AppHost.texts(main).contains(main.getString(R.string.LockFW_Done_cont)));
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.negativeBtn));     // Close
    }
}
