package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.melrato.ble.quaretor.R;
import com.melrato.quaretor.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.ota.ChooseClient_Activity;
import quaretor.server.xml.ParamConvert;
import stubs.lock.BleLock;

/** What the lock jobs' tests share: the phone's Bluetooth, adding a lock, and time passing for the scans. */
final class LockJobs {
    private LockJobs() {
    }

    /** Bluetooth and location on (the add-lock page asks for both), and the app's own GATT service bound (Robolectric binds none by itself). */
    static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class),
                Robolectric.buildService(BluetoothLeService.class).create().get().onBind(new Intent()));
    }

    /** The Locks tab's "+", the add-lock page, the lock's DIN and a name typed in, and its save. */
    static void addLock(Activity main, BleLock lock, String name) {
        runUntil("the catalogue's model list", () -> new ParamConvert(main).getIndexByDID(String_Byte.bytArrayToHex(lock.did)) >= 0);
        AppHost.click(main.findViewById(R.id.rightMenuBtn));
        View page = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("a_ALDeviceSetupFragment").getView();
        ((EditText) page.findViewById(R.id.inputDIN)).setText(lock.din);
        ((EditText) page.findViewById(R.id.inputDeviceName)).setText(name);
        AppHost.click(page.findViewById(R.id.rightMenuBtn));
    }

    /** A lock of the model (e.g. 0x0a01, firmware 1.0.7) put in range, added under name, paired and synced. */
    static BleLock pairedLock(Activity main, String din, int macLastByte, int model, String name) {
        return pair(main, new BleLock(din, new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) macLastByte}, model, "1.0.7"), name);
    }

    /** The lock put in range, added under name, paired and synced. */
    static BleLock pair(Activity main, BleLock lock, String name) {
        lock.advertise();
        addLock(main, lock, name);
        runUntil(name + "'s pairing and sync", () -> lock.paired && sessionOver());
        return lock;
    }

    /** Lets the app and the locks run until done holds, its clock no faster than the real one (the scans pace themselves by both). */
    static void runUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + "; ble_Comm " + GlobalVar.ble_Comm + ", ActMode " + GlobalVar.ActMode + "; showing " + AppHost.texts(AppHost.top()));
            AppHost.settle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        AppHost.settle();
    }

    /** A session ran and ended: the link is down and no command waits. */
    static boolean sessionOver() {
        return GlobalVar.BLE_DisConnected && GlobalVar.ble_Comm.equals("") && GlobalVar.ActMode.equals("");
    }

    /** The Users tab and its "+": the first tap claims the lock on the server; the add-user page opens once it is claimed. */
    static void addUserPage(FragmentActivity main) throws InterruptedException {
        AppHost.click(main.findViewById(R.id.rl_Clients));
        for (long end = System.currentTimeMillis() + 30000; !(page(main) instanceof ChooseClient_Activity)
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown != null && shown.isShowing()) AppHost.click(shown.findViewById(R.id.negativeBtn));   // "Sync Needed": its Close
            AppHost.click(main.findViewById(R.id.rightMenuBtn));
        }
    }

    /** The add-user page, its client type, and the type whose view has the id choice. */
    static void clientType(FragmentActivity main, int choice) throws InterruptedException {
        addUserPage(main);
        AppHost.click(page(main).getView().findViewById(R.id.ll_clientType));
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(choice));
    }

    /** The page the tab content shows. */
    static Fragment page(FragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }
}
