package com.melrato.quaretor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.view.View;

import ble_test.Main_Test;

import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.data_handle.Auth_data;
import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.quaretor.data_handle.GetBLE_Service;
import com.melrato.quaretor.data_handle.Keep_Connect;
import com.melrato.quaretor.data_handle.Pairing_data;
import com.melrato.ble.quaretor.MyApp;

import java.util.ArrayList;
import java.util.List;

import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.ndk.fun.NDKactivity;

/**
 * The Bluetooth LE session with one lock. A scan command (AutoScan_21, AutoScan) starts it with
 * PureControl_Start: the lock is looked up by the address its advertisement carries,
 * BluetoothLeService connects, and once the lock's notifications are on the first frame goes out
 * (pairing, auth or keep-alive, as GlobalVar.ble_Comm asks). The lock's replies then run through
 * BLE_UpdateData. Connect_Count ends a session that gets no reply for too long. There is one
 * session at a time, so the state is static.
 */
public class PureControl {
    public static boolean MsgMonitor = false;
    public static boolean goMonitor = false;
    public static boolean StartMonitor = false;
    public static boolean Prepare_Connect = false;
    public static boolean FW_Disconnect = false;
    public static int nowCount = 0;
    public static int FW_DisconnectCount = 0;

    // Seconds without a reply before the session is ended; gateway and firmware commands get longer
    private static final int WAIT_SECONDS = 15;
    private static final int WAIT_SECONDS_LONG = 60;
    private static final int FW_RECONNECT_MAX = 3;

    static String mMacID = "";
    static ParseAdvertise.Advertise_Str mAdvertise_Str;
    private static String mAddr_Mask = "";
    private static boolean mAutoConnect, mIsAutoMode, mStartPending, mBinding, mUserDisconnect;
    private static int mTestDataLen = -1;
    private static boolean mTestCrc;
    private static Context mContext;
    private static PureControl mPureControl;
    private static BluetoothLeService mBluetoothLeService;
    private static BluetoothLeScanner mFindScanner;

    public PureControl(Context context) {
        Context app = context != null ? context.getApplicationContext() : MyApp.mContext;
        // The service is bound through the application; a new one binds it anew
        if (app != null && app != mContext) {
            mContext = app;
            mBluetoothLeService = null;
            mBinding = false;
        }
    }

    public static PureControl getInstance(Context context) {
        if (mPureControl == null)
            mPureControl = new PureControl(context);
        return mPureControl;
    }

    /**
     * Connects to the lock and opens a session. MacID is the lock's MAC as advertised, Addr_Mask the
     * same with the third byte masked; the lock's Bluetooth address begins with Addr_Mask's last
     * four bytes.
     */
    public void PureControl_Start(String MacID, String Addr_Mask, boolean AutoConnect, Context context,
                                  ParseAdvertise.Advertise_Str Advertise_Str, boolean IsAutoMode) {
        mMacID = MacID;
        mAddr_Mask = Addr_Mask;
        mAutoConnect = AutoConnect;
        mAdvertise_Str = Advertise_Str;
        mIsAutoMode = IsAutoMode;
        mTestDataLen = -1;
        Start();
    }

    /**
     * Transmission test (Main_Test): connects to this full address and sends DataLen-byte frames,
     * with the app's CRC in the last two bytes when cal_crc16xmodem. The reply handler knows the
     * test by an empty command.
     */
    public void PureControl_Start_BLE_Test(String MacID, int DataLen, ParseAdvertise.Advertise_Str Advertise_Str,
                                           boolean cal_crc16xmodem) {
        mMacID = MacID;
        mAdvertise_Str = Advertise_Str;
        mTestDataLen = DataLen;
        mTestCrc = cal_crc16xmodem;
        mAutoConnect = false;
        GlobalVar.ble_Comm = "";
        Start();
    }

    private static void Start() {
        Prepare_Connect = true;
        mUserDisconnect = false;
        BluetoothLeService.SessionDone = false;
        PrintState("PureControl_Start " + mMacID + (mIsAutoMode ? " (auto)" : ""));
        if (mBluetoothLeService == null) {
            mStartPending = true;
            if (!mBinding && mContext != null) {
                mBinding = true;
                mContext.bindService(new Intent(mContext, BluetoothLeService.class), mServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        } else
            Connect();
    }

    private static final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBinding = false;
            if (!(service instanceof BluetoothLeService.LocalBinder))
                return;
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                mBluetoothLeService = null;
                return;
            }
            if (mStartPending && Prepare_Connect) {
                mStartPending = false;
                Connect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private static void Connect() {
        if (mTestDataLen >= 0) {
            MyApp.mDeviceAddress = mMacID;
            mBluetoothLeService.connect(mMacID, false);
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // Without a scanner the attempt is left to Connect_Count, which ends it
        if (scanner == null || mAddr_Mask == null || mAddr_Mask.length() < 17)
            return;
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BluetoothLeService.UUID_Pair_Service)).build());
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BluetoothLeService.UUID_Manual_Service)).build());
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BluetoothLeService.UUID_f0_Service)).build());
        mFindScanner = scanner;
        scanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mFindCallback);
    }

    private static final ScanCallback mFindCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address = result.getDevice().getAddress();
            synchronized (PureControl.class) {
                if (mFindScanner == null || !Prepare_Connect || !address.startsWith(mAddr_Mask.substring(6, 17)))
                    return;
                StopFind();
            }
            MyApp.mDeviceAddress = address;
            mBluetoothLeService.connect(address, mAutoConnect);
        }
    };

    private static void StopFind() {
        BluetoothLeScanner scanner = mFindScanner;
        mFindScanner = null;
        try {
            if (scanner != null && BluetoothAdapter.getDefaultAdapter().isEnabled())
                scanner.stopScan(mFindCallback);
        } catch (Exception e) {
            new LogException(e, "PureControl.StopFind");
        }
    }

    /** The lock's notifications are on: sends the session's first frame. */
    void SessionStart() {
        Prepare_Connect = false;
        nowCount = 0;
        GlobalVar.goFlow = true;
        GlobalVar.Get_byte = null;
        if (mTestDataLen >= 0) {
            OnBLE_Test();
            return;
        }
        String comm = GlobalVar.ble_Comm;
        if (comm.equals("") || comm.equals("None")) {
            OnDisconnectClick("No command");
            return;
        }
        if (comm.equals("KeepConnect")) {
            OnKeepConnect();
            return;
        }
        byte[] frame;
        try {
            if (comm.equals("Pairing")) {
                GlobalVar.ActMode = "Pairing";
                frame = Pairing_data.Pairing_BLE(MyApp.pairing_din.getText().toString(),
                        MyApp.pairing_nm.getText().toString(), null, mContext);
            } else {
                GlobalVar.ActMode = (comm.equals("FW_Update") || comm.equals("Command_FW_Keep")) ? "StartFW" : "Auth";
                frame = Auth_data.Auth_Out(null, false, null, MyApp.mDeviceAddress, mContext, false);
            }
        } catch (Exception e) {
            new LogException(e, "PureControl.SessionStart");
            frame = null;
        }
        if (frame == null || !SendFrame(frame)) {
            AllClear("SessionStart");
            BLE_UpdateData.Show_Msg(49);
        }
    }

    private static boolean SendFrame(byte[] frame) {
        GlobalVar.Transfer_byte = ByteWrape.BLE_Send(frame);
        GlobalVar.IncreaseSN = 0;
        GlobalVar.StepSN = 0;
        return GetBLE_Service.BLE_Service(BluetoothLeService.UUID_Pair_Service,
                BluetoothLeService.UUID_Pair_Characteristic, mBluetoothLeService, true);
    }

    private static boolean LinkUp() {
        return !GlobalVar.BLE_DisConnected && mBluetoothLeService != null && BluetoothLeService.mBluetoothGatt != null;
    }

    /** Starts the auth exchange on the open link (keep-connect mode). */
    public void OnAuthtClick(View v) {
        if (!LinkUp())
            return;
        try {
            GlobalVar.goFlow = true;
            GlobalVar.Get_byte = null;
            GlobalVar.ActMode = "Auth";
            SendFrame(Auth_data.Auth_Out(null, false, null, MyApp.mDeviceAddress, mContext, false));
        } catch (Exception e) {
            new LogException(e, "PureControl.OnAuthtClick");
        }
    }

    /** Sends the keep-alive frame; its reply clears GlobalVar.Continue_Link. */
    public void OnKeepConnect() {
        if (!LinkUp())
            return;
        try {
            GlobalVar.Get_byte = null;
            GlobalVar.Continue_Link = true;
            SendFrame(Keep_Connect.KeepConnect_In());
        } catch (Exception e) {
            new LogException(e, "PureControl.OnKeepConnect");
        }
    }

    /** The lock asked for the pending frame again: it is resent whole, every packet without response. */
    public void OnLargeClick(View v) {
        if (!LinkUp() || GlobalVar.Transfer_byte == null)
            return;
        GlobalVar.Get_byte = null;
        GetBLE_Service.BLE_Service_Without(BluetoothLeService.UUID_Pair_Service,
                BluetoothLeService.UUID_Pair_Characteristic, mBluetoothLeService, GlobalVar.Transfer_byte);
    }

    /** Sends one frame of the transmission test: the keep-alive frame filled up to the test length. */
    public void OnBLE_Test() {
        if (!LinkUp() || mTestDataLen < 0)
            return;
        try {
            byte[] keep = Keep_Connect.KeepConnect_In();
            byte[] frame = new byte[Math.max(mTestDataLen, keep.length + 2)];
            for (int i = 0; i < frame.length; i++)
                frame[i] = i < keep.length ? keep[i] : (byte) i;
            frame[4] = (byte) (frame.length - 5);
            if (mTestCrc) {
                byte[] data = new byte[frame.length - 2];
                System.arraycopy(frame, 0, data, 0, data.length);
                byte[] crc = NDKactivity.CallCRC(data);
                frame[frame.length - 2] = crc[0];
                frame[frame.length - 1] = crc[1];
            }
            GlobalVar.Get_byte = null;
            SendFrame(frame);
        } catch (Exception e) {
            new LogException(e, "PureControl.OnBLE_Test");
        }
    }

    /** Disconnects from the lock; the session ends when the link is down. */
    public void OnDisconnectClick(String reason) {
        PrintState("OnDisconnectClick " + reason);
        mUserDisconnect = true;
        if (BluetoothLeService.mBluetoothGatt != null && BluetoothLeService.NowState == BluetoothLeService.STATE_CONNECTED) {
            BluetoothLeService.mBluetoothGatt.disconnect();
        } else {
            BluetoothLeService.close();
            LinkDown(BluetoothGatt.GATT_SUCCESS);
        }
    }

    /** Ends the session at once: the link is closed and the session flags are cleared. */
    public void AllClear(String reason) {
        PrintState("AllClear " + reason);
        mUserDisconnect = true;
        BluetoothLeService.close();
        LinkDown(BluetoothGatt.GATT_SUCCESS);
    }

    /**
     * The link is down. A command queued meanwhile (New_ble_Comm, "_Restart") starts next; a
     * firmware transfer cut off by the lock resumes; any other loss while a reply was awaited is
     * reported.
     */
    static void LinkDown(int status) {
        boolean requested = mUserDisconnect;
        mUserDisconnect = false;
        StopFind();
        mStartPending = false;
        Prepare_Connect = false;
        StartMonitor = false;
        CountHandler().removeCallbacks(Connect_Count);
        GlobalVar.BLE_DisConnected = true;
        GlobalVar.ble_State = "Disconnected";
        BluetoothLeService.NowState = BluetoothLeService.STATE_DISCONNECTED;
        BluetoothLeService.SessionDone = true;
        MyApp.BLE_State = "";
        MyApp.BLE_Block = false;
        PrintState("LinkDown " + status);

        String comm = GlobalVar.ble_Comm;
        if (mTestDataLen >= 0) {
            if (!requested)
                Main_Test.mHandler_Status_BLE_Test.post(new Main_Test.RefreshUI_BLE_Test("DisConnected", true));
        } else if (!GlobalVar.New_ble_Comm.equals("") && !comm.equals("None")) {
            String did = GlobalVar.New_OpenLock_DID;
            String next = GlobalVar.New_ble_Comm.replace("_Restart", "");
            GlobalVar.New_ble_Comm = "";
            GlobalVar.New_OpenLock_DID = "";
            Restart(did, next, true);
        } else if (!requested && (comm.equals("FW_Update") || comm.equals("Command_FW_Keep"))
                && GlobalVar.ActMode.startsWith("FW_") && FW_DisconnectCount < FW_RECONNECT_MAX) {
            FW_Disconnect = true;
            FW_DisconnectCount++;
            Restart(GlobalVar.OpenLock_DID, "Command_FW_Keep", false);
        } else if (!requested && !GlobalVar.ble_Done) {
            BLE_UpdateData.Show_Msg(49);
        }
    }

    private static void Restart(final String DID_Str, final String Comm_Str, final boolean NewCommand) {
        MyApp.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (NewCommand) {
                    new ClearGlobal_Var();
                } else {
                    GlobalVar.goFlow = true;
                    GlobalVar.Get_byte = null;
                }
                GlobalVar.ManualLock = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    new AutoScan_21(true, DID_Str, Comm_Str);
                else
                    new AutoScan(true, DID_Str, Comm_Str);
            }
        }, 1000);
    }

    private static Handler CountHandler() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? AutoScan_21.mHandler_CountFW : AutoScan.mHandler_CountFW;
    }

    /**
     * Posted by the scan commands when a command starts. It counts the seconds since the last
     * reply (BLE_UpdateData resets nowCount) and ends the session past the limit, with the
     * connect-failure message while the command's message is up.
     */
    public static Runnable Connect_Count = new Runnable() {
        @Override
        public void run() {
            Handler handler = CountHandler();
            handler.removeCallbacks(this);
            if (!StartMonitor)
                return;
            if (nowCount >= (goMonitor ? WAIT_SECONDS_LONG : WAIT_SECONDS)) {
                boolean show = MsgMonitor;
                getInstance(MyApp.mContext).AllClear("Connect_Count");
                if (show)
                    BLE_UpdateData.Show_Msg(49);
                return;
            }
            nowCount++;
            handler.postDelayed(this, 1000);
        }
    };

    public static void PrintState(String where) {
        LogShow.Log_Show("PureControl", where + ": ble_Comm " + GlobalVar.ble_Comm + ", ActMode " + GlobalVar.ActMode
                + ", DisConnected " + GlobalVar.BLE_DisConnected + ", Prepare_Connect " + Prepare_Connect
                + ", StartMonitor " + StartMonitor + ", nowCount " + nowCount
                + ", SessionDone " + BluetoothLeService.SessionDone);
    }
}
