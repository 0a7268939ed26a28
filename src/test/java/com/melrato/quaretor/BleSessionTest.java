/*
 * Runs whole BLE sessions between the app's scanner commands and a BleLock under Robolectric.
 * Pairing stores the lock as administered; an unlock issued after pairing reaches the unlocked
 * state; a wrong DIN ends pairing with its error and no stored lock. setUp builds a signed-in app
 * with Bluetooth LE on and BluetoothLeService bound, then makes a lock that advertises, and
 * tearDown clears the control state and stops it. Each test sets GlobalVar fields the way the
 * screens do and pumps the main looper with runUntil while the scanner's and the lock's threads
 * run in real time.
 */
package com.melrato.quaretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.data_handle.a_getActionCode_Unlock;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.storage.Infos;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;
import nfc.api.Log_Service;
import nfc.api.general_fun.String_Byte;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.lock.BleLock;

/** The BLE session with a lock, through the app's scanner commands, against the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleSessionTest {
    /**
     * Counts the locks made in this JVM; it gives each test's lock a different last address byte.
     */
    private static int locks;
    private Application app;
    private QuaretorMain_1 main;
    private BleLock lock;
    private String did;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Declares the LE feature and enables the default adapter, so the app finds Bluetooth LE
        // present and on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Robolectric creates no bound service by itself: bindService gets the app's own
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.buildService(BluetoothLeService.class).create().get().onBind(new Intent()));
        // A signed-in app's start: database, account, the lock lists, the phone's SIM number
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The tables are created before the Infos calls below write the FID and user name into
        // them.
        API_DBHelper.tableCreate(app);
        Infos.singleton().setFid("00112233445566778899aabbccddeeff");
        Infos.singleton().setUserName("Tester");
        MyApp.IsLogin_Var = true;
        MyApp.getLock();
        MyApp.ResetData_GPS();
        MyApp.simNum = MyApp.AssignSIMNO();
        // Log_Service is created and started by hand; its scan is the one that pair() relies on.
        Robolectric.buildService(Log_Service.class).create().startCommand(0, 0);
        Config.BACKEND_DOMAIN_PRODUCTION = Config.BACKEND_DOMAIN_TESTBED = "http://127.0.0.1:9";
        // The main screen is built last, once the database, account, service binding and backend
        // settings are in place.
        main = Robolectric.buildActivity(QuaretorMain_1.class).setup().get();
        // A lock of its own per test: the app's database helper outlives a test
        lock = new BleLock("A1B2C3D4", new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) ++locks}, 0x0a01, "1.0.7");
        // The DID in hex, the form in which Infos is queried below.
        did = String_Byte.bytArrayToHex(lock.did);
        lock.advertise();
    }

    @After
    public void tearDown() {
        // Clears PureControl's state before the lock stops, with a reason naming the end of the
        // test.
        PureControl.getInstance(app).AllClear("test end");
        lock.stop();
    }

    /** As a_ALDeviceSetup saves the DIN and name; Log_Service's scan then finds the lock. */
    private void pair(String din) {
        // Creating the MyHandler sets the instance that getInstance returns, and
        // QuaretorMain_1.mMsg is pointed at that instance.
        new MyHandler(main, null, "", "");
        QuaretorMain_1.mMsg = MyHandler.getInstance();
        MyApp.pairing_din = new EditText(app);
        MyApp.pairing_din.setText(din);
        MyApp.pairing_nm = new EditText(app);
        MyApp.pairing_nm.setText("Front door");
        // The globals are reset first, so the pairing values set next are the ones the session
        // sees.
        new ClearGlobal_Var();
        // An empty Pairing_DID and the Pairing command on both ble_Comm and ble_Comm_Scan tell the
        // next scan to pair.
        GlobalVar.Pairing_DID = "";
        GlobalVar.ble_Comm = "Pairing";
        GlobalVar.ble_Comm_Scan = GlobalVar.ble_Comm;
        GlobalVar.ManualLock = true;
    }

    @Test
    public void pairingANewLockStoresIt() {
        pair(lock.din);
        // Waits until the lock reports itself paired, and only then checks the app's storage.
        runUntil(() -> lock.paired);
        assertTrue(Infos.singleton().LockExist(did));
        // trim() keeps any padding in the stored name from failing the comparison.
        assertEquals("Front door", Infos.singleton().getLockNameByDID(did).trim());
        assertTrue(Infos.singleton().IsAdmin(did));
    }

    @Test
    public void unlockingAPairedLockReachesTheUnlockedState() {
        pair(lock.din);
        // Paired, the main screen starts a sync of the lock; the unlock is queued behind it
        runUntil(() -> "Sync_Only".equals(GlobalVar.ble_Comm));
        // As QuaretorActivity issues it on a tap of the lock
        QuaretorMain_1.StatusPage = "";
        new MyHandler(main, null, "", did);
        QuaretorMain_1.mMsg = MyHandler.getInstance();
        // The action code for this DID is computed before ClearGlobal_Var runs.
        GlobalVar.ActionCode_lock = new a_getActionCode_Unlock().GetActionCode(did);
        new ClearGlobal_Var();
        GlobalVar.ManualLock = true;
        GlobalVar.RunAutoEvent = false;
        // AutoScan_21 with the DID and Unlock starts the scan that should end in the unlock.
        new AutoScan_21(true, did, "Unlock");
        runUntil(() -> "Unlock_Finish".equals(QuaretorMain_1.StatusPage));
        assertTrue(lock.unlocked);
        // After the unlock, the session must also have disconnected.
        assertTrue(GlobalVar.BLE_DisConnected);
    }

    @Test
    public void aWrongDinEndsThePairingWithItsError() {
        // A DIN that is not the lock's own DIN.
        pair("ZZZZ9999");
        String error = app.getString(R.string.Tran_WrongDIN_cont1);
        // Waits for both the error text and SessionDone, so the disconnect and storage checks run
        // only after the session has ended.
        runUntil(() -> shownMessage().equals(error) && BluetoothLeService.SessionDone);
        assertTrue(GlobalVar.BLE_DisConnected);
        assertFalse(Infos.singleton().LockExist(did));
        assertFalse(lock.paired);
    }

    /** The text of the app's message dialog. */
    private static String shownMessage() {
        // Returns empty text when no dialog or no messageText view exists yet, so runUntil just
        // keeps polling.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.messageText);
        return text == null ? "" : text.getText().toString();
    }

    /** Runs the main looper in step with the clock of the scanner's and the lock's threads. */
    private static void runUntil(BooleanSupplier done) {
        // A 20-second limit. The failure message shows ble_Comm and ActMode, which tell where the
        // session stopped.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out: " + GlobalVar.ble_Comm + " / " + GlobalVar.ActMode);
            try {
                // Sleeping 50 ms of real time and then advancing the looper's clock by 50 ms keeps
                // the looper's scheduled work in step with the threads that run in real time.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
