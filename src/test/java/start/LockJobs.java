package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.quaretor.BluetoothLeService;
import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import quaretor.server.xml.ParamConvert;
import stubs.lock.BleLock;

/** What the lock jobs' tests share: the phone's Bluetooth, adding a lock, and time passing for the scans. */
final class LockJobs {
    private LockJobs() {
    }

    /** Bluetooth on, and the app's own GATT service bound (Robolectric binds none by itself). */
    static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class),
                Robolectric.buildService(BluetoothLeService.class).create().get().onBind(new Intent()));
    }

    /**
     * The add-lock page's save (a_ALDeviceSetup.onPairSave) with the lock's DIN and a name; the
     * page itself casts its DIN field to EditText, and this branch's a_add_lock_setup has a View
     * there (issue 13), so the fields stand in for it.
     */
    static void addLock(Activity main, BleLock lock, String name) {
        runUntil("the catalogue's model list", () -> new ParamConvert(main).getIndexByDID(String_Byte.bytArrayToHex(lock.did)) >= 0);
        MyApp.pairing_din = new EditText(main);
        MyApp.pairing_din.setText(lock.din);
        MyApp.pairing_nm = new EditText(main);
        MyApp.pairing_nm.setText(name);
        new ClearGlobal_Var();
        GlobalVar.ble_Comm = "Pairing";
        GlobalVar.ble_Comm_Scan = GlobalVar.ble_Comm;
        new MyHandler(main, null, "", "");
        QuaretorMain_1.mMsg = MyHandler.getInstance();
        GlobalVar.ManualLock = true;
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
}
