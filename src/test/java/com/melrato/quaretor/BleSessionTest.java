package com.melrato.quaretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.data_handle.a_getActionCode_Unlock;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.concurrent.Callable;

import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;
import nfc.api.Log_Service;
import nfc.api.general_fun.String_Byte;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.lock.BleLock;

/** The BLE session with a lock, through the app's scanner commands, against the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleSessionTest {
    private Application app;
    private BleLock lock;
    private String did;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Robolectric creates no bound service by itself: bindService gets the app's own
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.buildService(BluetoothLeService.class).create().get().onBind(new Intent()));
        API_DBHelper.tableCreate(app);
        Infos.singleton().setFid("00112233445566778899aabbccddeeff");
        Infos.singleton().setUserName("Tester");
        MyApp.IsLogin_Var = true;
        Robolectric.buildService(Log_Service.class).create().startCommand(0, 0);
        new MyHandler(app, null, "", "");
        lock = new BleLock("A1B2C3D4", new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC}, 0x0405);
        did = String_Byte.bytArrayToHex(lock.did);
        lock.advertise();
    }

    /** As a_ALDeviceSetup saves the DIN and name; Log_Service's scan then finds the lock. */
    private void pair(String din) {
        MyApp.pairing_din = new EditText(app);
        MyApp.pairing_din.setText(din);
        MyApp.pairing_nm = new EditText(app);
        MyApp.pairing_nm.setText("Front door");
        new ClearGlobal_Var();
        GlobalVar.Pairing_DID = "";
        GlobalVar.ble_Comm = "Pairing";
        GlobalVar.ble_Comm_Scan = GlobalVar.ble_Comm;
        GlobalVar.ManualLock = true;
    }

    @Test
    public void pairingANewLockStoresIt() {
        pair(lock.din);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return GlobalVar.Pairing_DID.equals(did) && BluetoothLeService.SessionDone;
            }
        });
        assertTrue(Infos.singleton().LockExist(did));
        assertEquals("Front door", Infos.singleton().getLockNameByDID(did).trim());
        assertTrue(Infos.singleton().IsAdmin(did));
        assertTrue(lock.paired);
    }

    @Test
    public void unlockingAPairedLockReachesTheUnlockedState() {
        pair(lock.din);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return GlobalVar.Pairing_DID.equals(did) && BluetoothLeService.SessionDone;
            }
        });
        // As QuaretorActivity issues it on a tap of the lock
        MyApp.IsFront = true;
        QuaretorMain_1.StatusPage = "";
        new MyHandler(app, null, "", did);
        GlobalVar.ActionCode_lock = new a_getActionCode_Unlock().GetActionCode(did);
        new ClearGlobal_Var();
        GlobalVar.ManualLock = true;
        GlobalVar.RunAutoEvent = false;
        new AutoScan_21(true, did, "Unlock");
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Unlock_Finish".equals(QuaretorMain_1.StatusPage);
            }
        });
        assertTrue(lock.unlocked);
        assertTrue(GlobalVar.BLE_DisConnected);
    }

    @Test
    public void aWrongDinEndsThePairingWithItsError() {
        pair("ZZZZ9999");
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return GlobalVar.ErrorStatus.equals("WrongDIN") && BluetoothLeService.SessionDone;
            }
        });
        assertTrue(GlobalVar.BLE_DisConnected);
        assertEquals("", GlobalVar.ActMode);
        assertFalse(Infos.singleton().LockExist(did));
        assertFalse(lock.paired);
    }

    /** Runs the main looper's due tasks while the scanner's and the lock's threads work. */
    private static void runUntil(Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (done.call())
                    return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out: " + GlobalVar.ble_Comm + " / " + GlobalVar.ActMode + " / " + GlobalVar.ErrorStatus);
    }
}
