/*
 * Runs Bluetooth LE scans for known locks, matches each scan result against the local device
 * table, and hands a chosen lock to PureControl to connect. The no-argument constructor posts
 * ScanBLE to Log_Service's scan handler; each ScanBLE pass may start a short scan through PureScan
 * and scanLeDevice and retunes interval_time and SCAN_PERIOD, while mLeScanCallback handles every
 * result on its own thread. The three-argument constructor sets the command state and then either
 * requests a disconnect with a "_Restart" command pending, or goes through AutoScan_Sub to
 * Auto_connect. All coordination runs through static fields and GlobalVar and MyApp flags, with
 * MyApp.BLE_Block set whenever a result is claimed for a connection.
 */
package com.melrato.quaretor.alarmTimer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.melrato.quaretor.BluetoothLeService;
import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.ParseAdvertise;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.data_handle.a_getActionCode_Unlock;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.API_MimeTypeParse;
import nfc.api.GlobalVar;
import nfc.api.Log_Service;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.file_stream;
import nfc.api.notification.NotificationMM;

public class AutoScan {
    /**
     * Adapter and manager are cached statically and shared by both constructors and every scan
     * routine; PureScan and Manual_ScanLeDevice fetch the adapter again before each scan.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    private static BluetoothManager bluetoothManager;
    /**
     * Holds the ParseAdvertise result for the device picked in the scan callback; Auto_connect
     * reads index 0 of its MacID and MacID_Mask when it is called with an empty MACID, and passes
     * the whole object to PureControl_Start.
     */
    public static ParseAdvertise.Advertise_Str GetAdvertise_Data;
    /**
     * Created by the no-argument constructor and by Manual_ScanLeDevice; it delays the scan stop
     * in scanLeDevice and runs AutoScan_Sub's connect step, so a manual scan posts to whichever
     * handler was created last.
     */
    private static Handler mHandler;
    /**
     * Runs PureControl.Connect_Count, which the manual constructor restarts with zero delay.
     */
    public static Handler mHandler_CountFW = new Handler();
    /**
     * Runs CleanGPS_Flag 20 seconds after a GPS unlock starts.
     */
    public static Handler mHandler_GPS = new Handler();
    /**
     * Milliseconds a scan started by Manual_ScanLeDevice stays on before the delayed stop.
     */
    private int Manual_SCAN_PERIOD = 10000;
    /**
     * Time of the last ScanBLE pass, started or skipped, used for the one-second throttle.
     */
    private static long getTime_Minus;
    /**
     * Time of the last out-of-range notification, so one is shown at most every 7 seconds.
     */
    private static long getNowTime;
    /**
     * Milliseconds scanLeDevice leaves a scan running; ScanBLE and Auto_connect set it to 500, and
     * nothing here sets it back to 400.
     */
    public static int SCAN_PERIOD = 400;
    /**
     * Milliseconds between scans as chosen by ScanBLE (1000, 1500, 2000, 4000 or 5000); inside
     * this class it only feeds print_log_count.
     */
    public static int interval_time = 1000;
    /**
     * Counts ScanBLE passes in which every known lock had timed out; it is only incremented, so
     * after more than 30 such passes the 5000 ms interval is picked unless a later branch in the
     * same pass overrides it.
     */
    private static int interval_count = 0;
    /**
     * Roughly the seconds since the last Scan_Interval log line, built from interval_time.
     */
    private static int print_log_count = 0;
    /**
     * Application context from MyApp, used for system services, database calls and notifications.
     */
    private static Context mContext;
    //Auto Scan
    public AutoScan(){

        // Nothing is set up without BLE support, so mHandler stays null on that path.
        if(MyApp.SupportBLE) {
            mContext = MyApp.mContext;
            bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();

            // A Handler made with no Looper argument binds to the calling thread's Looper, so this
            // constructor must run on a thread that has one.
            mHandler = new Handler();
            Thread BleThread = new Thread() {
                @Override
                public void run() {
                    // Removing a pending ScanBLE before posting ensures a second construction does
                    // not queue a second copy on the same handler.
                    Log_Service.mHandler_ScanBLE.removeCallbacks(ScanBLE);
                    Log_Service.mHandler_ScanBLE.postDelayed(ScanBLE, 0);
                }
            };
            BleThread.start();
        }
    }

    //Manual Scan
    public AutoScan(boolean IsLockAction,String DID_Str,String Comm_Str){
        // The unlock start time and MsgMonitor are set even when the conditions below fail and
        // nothing else happens.
        GlobalVar.unlock_start = System.currentTimeMillis();
        com.melrato.quaretor.PureControl.MsgMonitor = true;
        // Everything else needs Bluetooth reported on by QuaretorMain_1.EnableBlueTooth(), BLE
        // support, and IsLockAction true.
        if(QuaretorMain_1.EnableBlueTooth() && MyApp.SupportBLE && IsLockAction) {

            mContext = MyApp.mContext;
            // Manager and adapter are filled in only when missing, so values cached by an earlier
            // construction are reused.
            if (bluetoothManager == null) {
                bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            }

            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }

            // Restarts the Connect_Count runnable immediately, dropping any copy still pending.
            mHandler_CountFW.removeCallbacks(PureControl.Connect_Count);
            mHandler_CountFW.postDelayed(PureControl.Connect_Count, 0);
            // Clears any earlier request for a restart command, which the branches below may fill
            // in again.
            GlobalVar.New_OpenLock_DID = "";
            GlobalVar.New_ble_Comm = "";

            // The "Diagnose" test uses contains, so any command with that word in it turns
            // goMonitor on.
            if(Comm_Str.equals("Sync_Wifi") || Comm_Str.equals("AddMode") || Comm_Str.equals("FW_Update") || Comm_Str.contains("Diagnose") || Comm_Str.equals("Sync_Only_FW")){
                PureControl.goMonitor = true;
            }

            PureControl.StartMonitor = true;
            // Resets nowCount unless the command has "FW" but not "Sync": "Unlock" and
            // "Sync_Only_FW" reset it, while "FW_Update" keeps the current count.
            if (!Comm_Str.contains("FW")) {
                PureControl.nowCount = 0;
            } else {
                if (Comm_Str.contains("Sync")) {
                    PureControl.nowCount = 0;
                }
            }

            // With no background "Only_Silent" or "Client_Sync" command active, the new command
            // replaces the old one, Prepare_Connect is cleared, and the code goes on to
            // AutoScan_Sub.
            if (!GlobalVar.ble_Comm.equals("Only_Silent") && !GlobalVar.ble_Comm.equals("Client_Sync")) {

                PureControl.Prepare_Connect = false;
                GlobalVar.ble_Comm = Comm_Str;

            } else {
                // A background sync command is active, so the outcome depends on Prepare_Connect
                // and whether the link is already down.
                if (!PureControl.Prepare_Connect) {
                    // With the link already down, the new command simply takes over and the code
                    // goes on to connect.
                    if (GlobalVar.BLE_DisConnected) {
                        GlobalVar.ble_Comm = Comm_Str;
                    } else {
                        // While connected, the request is stored as DID plus command with
                        // "_Restart" appended (for example "AutoUnlock" becomes
                        // "AutoUnlock_Restart"), the session is disconnected with "Extra_Sync",
                        // and the constructor returns without connecting. A command that already
                        // contains "_Restart" falls through to AutoScan_Sub instead.
                        if(!GlobalVar.ble_Comm.contains("_Restart")) {
                            PureControl.PrintState("Before PureControl nowPureScan");
                            GlobalVar.New_OpenLock_DID = DID_Str;
                            GlobalVar.New_ble_Comm = Comm_Str + "_Restart";
                            PureControl.getInstance(mContext).OnDisconnectClick("Extra_Sync");
                            GlobalVar.BLE_DisConnected = true;
                            return;
                        }
                    }

                } else {

                    // With Prepare_Connect set and the link down, the restart request is stored
                    // now and the disconnect call is posted on mHandler 2000 ms later; the
                    // constructor returns at once.
                    if (GlobalVar.BLE_DisConnected) {

                        PureControl.PrintState("Before PureControl nowPureScan");
                        GlobalVar.New_OpenLock_DID = DID_Str;
                        GlobalVar.New_ble_Comm = Comm_Str + "_Restart";

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                PureControl.getInstance(mContext).OnDisconnectClick("Extra_Sync");
                                GlobalVar.BLE_DisConnected = true;

                            }
                        }, 2000);

                        return;
                    } else {

                        // Same restart handling as the case with Prepare_Connect cleared: store,
                        // disconnect at once, return.
                        if(!GlobalVar.ble_Comm.contains("_Restart")) {
                            PureControl.PrintState("Before PureControl nowPureScan");
                            GlobalVar.New_ble_Comm = Comm_Str + "_Restart";
                            GlobalVar.New_OpenLock_DID = DID_Str;

                            PureControl.getInstance(mContext).OnDisconnectClick("Extra_Sync");
                            GlobalVar.BLE_DisConnected = true;
                            return;
                        }
                    }

                }

            }

            // A zero delay still goes through mHandler, so the connect step runs later on that
            // handler's thread, not inside this constructor.
            AutoScan_Sub(DID_Str, 0, Comm_Str);

            // These two flags are cleared only on the path that reaches AutoScan_Sub; the early
            // returns above leave them as they were.
            com.melrato.quaretor.BluetoothLeService.SessionDone = false;
            GlobalVar.ble_Done = false;
        }
    }

    /**
     * If the manager returns no adapter, it is fetched again and this pass ends without scanning;
     * a later pass tries with the refreshed adapter. Scan start failures are logged, not thrown.
     */
    private static void PureScan(String Comm_Str,Context mContex) {
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            return;
        }

        try {
            scanLeDevice(true);
        } catch (Exception e) {
            new LogException(e);
        }
    }

    /**
     * Each run does its work on a new thread, so it never blocks the handler thread; it starts at
     * most one short scan and then picks the timing values.
     */
    public static Runnable ScanBLE = new Runnable() {
        @Override
        public void run() {
            Thread ScanThread = new Thread(){
                @Override
                public void run() {
                    LogShow.Log_Show("ScanBLE_Outside","IntervalTime: " + Long.toString(System.currentTimeMillis() - getTime_Minus));
                    // The timestamp is updated even when a call is skipped, so calls that keep
                    // arriving less than a second apart are all skipped: calls at 0, 800 and 1600
                    // ms run only the first.
                    if((System.currentTimeMillis() - getTime_Minus) < 1000)//skip calls that come within a second of the last one
                    {
                        getTime_Minus = System.currentTimeMillis();
                        return;
                    }

                    getTime_Minus = System.currentTimeMillis();
                    LogShow.Log_Show("ScanBLE","MyApp.BLE_Block: " +  MyApp.BLE_Block);
                    try {

                        boolean IsScan = false;
                        // A scan starts only when the stored login value is "1" and at least one
                        // condition holds: auto scan on, the home lock page in front, one of the
                        // listed commands active, or touch auto-lock entries present.
                        if (Infos.singleton(MyApp.mContext).getLogin().equals("1")) {

                            if (MyApp.IsAutoScan || GlobalVar.ble_Comm.equals("Pairing") || (MyApp.IsFront && MyApp.ListPage != null && MyApp.ListPage.equals("HomeLock"))
                                    || GlobalVar.ble_Comm.equals("AutoUnlock") || GlobalVar.ble_Comm.equals("FW_Update") ||
                                    GlobalVar.ble_Comm.equals("Sync_Only_FW") || GlobalVar.ble_Comm.equals("Scan_Only_GPS") || GlobalVar.ble_Comm.equals("Command_FW_Keep") ||
                                    (GlobalVar.ble_Comm != null && GlobalVar.ble_Comm.contains("Sync_Only")) || (GlobalVar.ble_Comm != null && GlobalVar.ble_Comm.contains("Only_Silent")) ||
                                    GlobalVar.ble_Comm.equals("AddMode") || GlobalVar.ble_Comm.contains("Diagnose") || GlobalVar.ble_Comm.contains("Sync_Wifi") || GlobalVar.ble_Comm.equals("GlobalVar.GatewayPair") ||
                                    GlobalVar.ble_Comm.equals("Client_Sync") || GlobalVar.ble_Comm.equals("Scan_Test") || GlobalVar.ble_Comm.equals("Full_Sync")  || MyApp.getAllAutoLock_Touch.length > 0) {
                                LogShow.Log_Show("ScanBLE", "IntervalTime: " + Long.toString(System.currentTimeMillis() - getTime_Minus));
                                com.melrato.quaretor.alarmTimer.AutoScan.PureScan("", MyApp.mContext);
                                IsScan = true;
                            }
                        }

                        // Lock timeouts and interval tuning happen only when locks are known and
                        // no BLE session is connected.
                        if (MyApp.LockMac.DID_Str.size() > 0) {
                            if (GlobalVar.BLE_DisConnected) {

                                int TimeOutLock = 0;

                                // Every pass lowers each lock's TimeCount by one; once it is zero
                                // or below the lock counts as timed out and, the first time only,
                                // TYPE becomes "2" with UpdateStatus 1. A TimeCount of 3 times out
                                // on the third pass.
                                for (int i = 0; i < MyApp.LockMac.DID_Str.size(); i++) {
                                    MyApp.LockMac.TimeCount.set(i, (MyApp.LockMac.TimeCount.get(i) - 1));
                                    if (MyApp.LockMac.TimeCount.get(i) <= 0) {
                                        TimeOutLock++;
                                        if (!(MyApp.LockMac.TYPE.get(i).equals("2"))) {
                                            MyApp.LockMac.UpdateStatus.set(i, 1);
                                            MyApp.LockMac.TYPE.set(i, "2");
                                        }
                                    }

                                    //Count times of No Scan
                                    if (TimeOutLock == MyApp.LockMac.DID_Str.size()) {
                                        // TimeOutLock can equal the list size only on the last
                                        // loop step and only if every lock has timed out, so this
                                        // runs at most once per pass.
                                        interval_count++;
                                        if (interval_count > 30) {//slow down after 30 times of no scan
                                            interval_time = 5000;
                                        }
                                    }
                                }


                                //find command from touch scan in hm
                                if(MyApp.getAllAutoLock_Touch.length > 0){
                                    // Touch locks, GPS unlock, the off-home-page check and the
                                    // fast-scan check are applied in this order and each
                                    // overwrites the previous, so the last matching rule wins;
                                    // values left by earlier passes stay when nothing matches.
                                    interval_time = 4000;
                                    SCAN_PERIOD = 500;
                                }

                                //GPS unlock is set for a lock
                                if (MyApp.LockMac.GPS_Unlock_SetDB.indexOf("5") > -1) {
                                    interval_time = 2000;
                                    SCAN_PERIOD = 500;
                                }

                                if(MyApp.ListPage != null && !MyApp.ListPage.equals("HomeLock")) {

                                    if(MyApp.getAllAutoLock_Touch.length > 0){

                                        // Stays true when every touch lock found in LockMac has
                                        // TYPE "2", the value set on timeout above; touch entries
                                        // missing from LockMac are ignored, so with no matches it
                                        // stays true and the slower 4000 ms is used.
                                        boolean IsAllDeepSleep = true;
                                        for(int i = 0;i < MyApp.getAllAutoLock_Touch.length; i++)
                                        {
                                            if(MyApp.LockMac.DID_Str.indexOf(MyApp.getAllAutoLock_Touch[i]) >= 0)
                                            {
                                                if(!MyApp.LockMac.TYPE.get(MyApp.LockMac.DID_Str.indexOf(MyApp.getAllAutoLock_Touch[i])).equals("2"))
                                                {
                                                    IsAllDeepSleep = false;
                                                    break;
                                                }
                                            }
                                        }

                                        if(IsAllDeepSleep) {
                                            interval_time = 4000;
                                            SCAN_PERIOD = 500;
                                        } else {
                                            interval_time = 1500;
                                            SCAN_PERIOD = 500;
                                        }

                                    }

                                }


                                //Scan faster on the lock page or while a command is pending
                                if ((MyApp.IsFront && MyApp.ListPage != null && MyApp.ListPage.equals("HomeLock"))
                                        || (GlobalVar.ble_Comm != null && GlobalVar.ble_Comm.equals("Pairing"))
                                        || (GlobalVar.ble_Comm != null && GlobalVar.ble_Comm.equals("AutoUnlock") || (GlobalVar.ble_Comm != null && GlobalVar.ble_Comm.equals("FW_Update"))) ||
                                        GlobalVar.ble_Comm.equals("Sync_Only_FW") || GlobalVar.ble_Comm.equals("Client_Sync") || GlobalVar.ble_Comm.equals("Scan_Only_GPS") ||
                                        (GlobalVar.ble_Comm != null && GlobalVar.ble_Comm.contains("Sync_Only")) || (GlobalVar.ble_Comm != null && GlobalVar.ble_Comm.contains("Only_Silent")) ||
                                        (GlobalVar.ble_Comm != null && GlobalVar.ble_Comm.equals("Command_IPA")) ||
                                        GlobalVar.ble_Comm.equals("AddMode") || GlobalVar.ble_Comm.contains("Diagnose") || GlobalVar.ble_Comm.contains("Sync_Wifi") || GlobalVar.ble_Comm.contains("AddMode") || GlobalVar.ble_Comm.equals("Scan_Test") ||
                                        GlobalVar.ble_Comm.equals("Full_Sync") || GlobalVar.ble_Comm.equals("GlobalVar.GatewayPair")) {
                                    // This rule comes last, so the home lock page or an active
                                    // command always ends with 1500 ms and 500 ms even if all
                                    // locks timed out.
                                    interval_time = 1500;
                                    SCAN_PERIOD = 500;
                                }
                            }
                        }

                        // The check comes before the add: at 1500 ms each pass adds 1 (integer
                        // division), so the log prints on the 32nd pass; at 5000 ms each adds 5
                        // and it prints on the 8th.
                        if(print_log_count > 30) {

                            LogShow.Log_Show("Scan_Interval", "IsScan: " + IsScan + ", GlobalVar.ble_Comm: " + GlobalVar.ble_Comm + " , interval_time: " + Integer.toString(interval_time)
                                    + ", SCAN_PERIOD: " + Integer.toString(SCAN_PERIOD)
                                    + ", getAllAutoLock_Touch: " + Integer.toString(MyApp.getAllAutoLock_Touch.length)
                                    + ", getAllAutoLock_GPS: " + Integer.toString(MyApp.getAllAutoLock_GPS.length));
                            print_log_count = 0;}

                        print_log_count += interval_time/1000;
                    }catch (Exception e ){
                        new LogException(e);
                    }
                }
            };

            ScanThread.start();

        }
    };


    /**
     * The stop is posted before the scan starts, so a scan lasts SCAN_PERIOD ms, such as 500.
     * MyApp.mScanning is false while the scan runs and true once the delayed stop fires; start and
     * stop both happen only while the adapter is on.
     */
    private static void scanLeDevice(final boolean enable) {
        if (enable) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyApp.mScanning = true;
                    if(mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                }
            }, SCAN_PERIOD);
            MyApp.mScanning = false;
            if(mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
    }
    private static BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] getScanData) {
            // Each result gets its own thread, so results are handled at the same time; the
            // synchronized block below orders the connect decisions.
            Thread ThreadDevice = new Thread(new Runnable() {
                @Override
                public void run() {
                    GlobalVar.BT_NoWork_Count = 0;

                    Cursor cursor = null;
                    Cursor cursor_New = null;
                    String Addr = device.getAddress();
                    // Android reports addresses as "XX:XX:XX:XX:XX:XX", so the first 11 characters
                    // are the first four octets, which are matched against the MACID column.
                    String Addr_Mask = Addr.substring(0, 11);
                    try {

                        // The first query finds any stored lock with this address prefix; the
                        // second matches only when that row is also the lock in OpenLock_DID, the
                        // target of a manual action.
                        cursor = Infos.singleton().W_db_Open("Run",
                                "SELECT MACID, DID_Str FROM tbDeviceList where MACID=?",
                                new String[]{Addr_Mask}, mContext, true, null,"");




                        // A null OpenLock_DID is replaced by an empty string so the second query
                        // always gets a string argument.
                        if (GlobalVar.OpenLock_DID == null)
                            GlobalVar.OpenLock_DID = "";

                            cursor_New = Infos.singleton().W_db_Open("Run",
                                    "SELECT DID_Str, MACID, OriginalMACID FROM tbDeviceList where DID_Str=? " +
                                    "" +
                                    "" +
                                    "and MACID= ?",
                                    new String[]{GlobalVar.OpenLock_DID, Addr_Mask}, mContext, true, null, "");


                        file_stream.writeText_continue("Info", "Mac.txt", "Addr_Mask: " + Addr_Mask + "\n", true);

                        //check GPS Unlock
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            if (cursor.getString(1) != null) {
                                String DID_Str = cursor.getString(1);

                                String Unlock_Location = Infos.singleton().IsGPS_Unlock(DID_Str);

                                // For a GPS-unlock lock, pending ScanBLE runs are removed from
                                // their handler before GPS_ManualUnlock is posted, so the periodic
                                // scan does not run alongside the unlock.
                                if (Unlock_Location.equals("5")) {
                                    // The GPS flag is set and the unlock is posted only when the
                                    // lock is also in LockMac.
                                    int GPS_idex = MyApp.LockMac.DID_Str.indexOf(DID_Str);
                                    if (GPS_idex >= 0) {
                                        MyApp.LockMac.GPS_Unlock.set(GPS_idex, 1);
                                        Log_Service.mHandler_ScanBLE.removeCallbacks(ScanBLE);
                                        MyApp.handler.post(new GPS_ManualUnlock(DID_Str));
                                    }
                                }

                                ParseAdvertise.AdvertiseData(getScanData, device.getAddress(), cursor.getString(1), mContext, false, false);

                            }
                        }

                        // Result threads run at the same time, so the BLE_Block check and set
                        // happen under this class lock and only one result claims a connection;
                        // the returns inside still close both cursors through finally.
                        synchronized (AutoScan.class) {
                        if (com.melrato.quaretor.ParseAdvertise.Advertise_Service_filter(getScanData) && !MyApp.BLE_Block) {


                            //File Update only for Manual Lock
                            if (GlobalVar.ManualLock && cursor_New.getCount() > 0 && !GlobalVar.ble_Comm.equals("FW_Update")) {

                                if (GlobalVar.ble_Comm.equals("") || GlobalVar.ble_Comm.contains("None") ||
                                        GlobalVar.ble_Comm.equals("Command_FW_Keep") ||
                                        GlobalVar.ble_Comm.equals("FW_Update") || GlobalVar.ble_Comm.equals("Unlock") || GlobalVar.ble_Comm.equals("Sync_Only") || GlobalVar.ble_Comm.equals("Only_Silent")
                                            || GlobalVar.ble_Comm.equals("Client_Sync") || GlobalVar.ble_Comm.equals("Command_IPA") || GlobalVar.ble_Comm.contains("Diagnose") ||
                                        GlobalVar.ble_Comm.equals("Sync_Wifi") || GlobalVar.ble_Comm.equals("AddMode") || GlobalVar.ble_Comm.equals("Sync_Only_FW") || GlobalVar.ble_Comm.equals("Full_Sync")
                                        || GlobalVar.ble_Comm.contains("_Restart")) {
                                    return;
                                }

                                MyApp.BLE_Block = true;
                                GlobalVar.BLE_DisConnected = true;
                                cursor_New.moveToFirst();
                                String FW_DID_Str = cursor_New.getString(0);
                                String OriginalMAC_Addr = cursor_New.getString(2);
                                String MAC_Addr = cursor_New.getString(1);
                                // The address joins the first six characters of OriginalMACID with
                                // the stored MACID: "A1:B2:..." and "C3:D4:E5:F6" give
                                // "A1:B2:C3:D4:E5:F6".
                                String MacID = OriginalMAC_Addr.substring(0, 6) + MAC_Addr;


                                GetAdvertise_Data = new ParseAdvertise.Advertise_Str();
                                GetAdvertise_Data = ParseAdvertise.AdvertiseData(getScanData, device.getAddress(), FW_DID_Str, mContext, true, true);
                                file_stream.writeText_continue("Info", "getMac.txt", "before Auto device MAC Addr: " + device.getAddress() + "\n", true);
                                file_stream.writeText_continue("Info", "getMac.txt", "before Auto DB MAC Addr: " + MacID + "\n", true);

                            } else if (GlobalVar.ManualLock && (GlobalVar.ble_Comm.equals("Pairing") || GlobalVar.ble_Comm.equals("FW_Update")) && (getScanData[6] == (byte) 0x88 && getScanData[5] == (byte) 0xF0)) {
                                MyApp.BLE_Block = true;
                                if(GlobalVar.ble_Comm.equals("FW_Update")) {
                                    // For FW_Update the result must also be the target lock;
                                    // otherwise message 68 goes to MyHandler and the thread
                                    // returns with BLE_Block left true.
                                    if(cursor_New.getCount() == 0) {

                                        Message msg_fw = new Message();
                                        msg_fw.what = 68;
                                        QuaretorMain_1.mMsg = MyHandler.getInstance();
                                        QuaretorMain_1.mMsg.sendMessage(msg_fw);
                                        return;
                                    }
                                }

                                MyApp.BLE_Block = true;
                                GlobalVar.BLE_DisConnected = true;
                                GetAdvertise_Data = new ParseAdvertise.Advertise_Str();
                                // The data is parsed with an empty DID and Auto_connect gets an
                                // empty MACID, so the addresses come from GetAdvertise_Data set
                                // here.
                                GetAdvertise_Data = ParseAdvertise.AdvertiseData(getScanData, device.getAddress(), "", mContext, true, true);
                                Auto_connect("", "", "", GlobalVar.ble_Comm);

                            } else if (!GlobalVar.ManualLock && cursor.getCount() > 0){

                                if (cursor.getCount() > 0) {

                                    cursor.moveToFirst();
                                    String nowMacAddr  = cursor.getString(1);
                                    String Addr_after4char = nowMacAddr.substring(0, 4);
                                    String DID_Str = cursor.getString(1);
                                    boolean isAutoUnlockSet = Infos.singleton().getAutounlock_Check(DID_Str, "1");

                                    boolean isReachable = ParseAdvertise.Proximity(Addr);

                                    // MaxRssi is the lock's touch limit minus 150: a limit of 80
                                    // gives -70, so rssi -75 fails; a limit of exactly 150 gives
                                    // 0, which inRange treats as no limit.
                                    int MaxRssi = Infos.singleton().getTouchConstrain(DID_Str)-150;
                                    // For example tempRssi_Set -60 gives 60 - 150 = -90. A
                                    // tempRssi_Set of exactly -100 makes testInRange true whatever
                                    // the rssi.
                                    int useRssi = MyApp.tempRssi_Set * (-1) -150;

                                    // unlock only with auto unlock set and a signal above the lock's limit
                                    boolean inRange = !((MaxRssi != 0 && rssi <= MaxRssi) || !isAutoUnlockSet);

                                    boolean testInRange=false;
                                    if ((GlobalVar.ble_Comm.equals("Scan_Test") && cursor_New.getCount() > 0 && rssi > useRssi)
                                            || MyApp.tempRssi_Set == -100)
                                        testInRange = true;


                                    // The unlock decision needs ParseAdvertise.Proximity to accept
                                    // the address and no block already set.
                                    if (isReachable && cursor.getCount() > 0 && !MyApp.BLE_Block) {
                                        file_stream.writeText_continue("Info1", "Scan_Data.txt", "After AutoUnlock: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);

                                        if ( inRange ) {
                                            file_stream.writeText_continue("Info1", "Scan_Data.txt", "After auto_set: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                                            MyApp.BLE_Block = true;
                                            GlobalVar.BLE_DisConnected = true;

                                            GlobalVar.ActionCode_lock = new a_getActionCode_Unlock().GetActionCode(DID_Str);

                                            // On API 21 and later the unlock goes through
                                            // AutoScan_21, otherwise through this class's
                                            // three-argument constructor; both get "AutoUnlock"
                                            // with the action code just set.
                                            if (Build.VERSION.SDK_INT >= 21)
                                            {
                                                AutoScan_21 cControlService = new AutoScan_21(true, DID_Str, "AutoUnlock");
                                            } else {
                                                com.melrato.quaretor.alarmTimer.AutoScan cControlService = new com.melrato.quaretor.alarmTimer.AutoScan(true, DID_Str, "AutoUnlock");
                                            }
                                        } else
                                        {
                                            file_stream.writeText_continue("Info1", "Scan_Data.txt", "rssi is out of range: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                                            boolean isAutoUnlockCheck = Infos.singleton().getAutounlock_Check(DID_Str, "1");
                                            // With auto unlock on, out-of-range results trigger a
                                            // notification at most every 7 seconds: results at 0,
                                            // 3 and 8 seconds notify at 0 and 8.
                                            if( isAutoUnlockCheck && (System.currentTimeMillis() - getNowTime) > 7000 ) {
                                                getNowTime = System.currentTimeMillis();
                                                NotificationMM.NotificationShow("OutOfRange", DID_Str, Infos.singleton().getLockNameByDID(DID_Str), "", mContext);
                                            }
                                        }

                                        file_stream.writeText_continue("Info1", "Scan_Data.txt", "After AutoUnlock End: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                                    }else if(GlobalVar.ble_Comm.equals("Scan_Test") && testInRange && GlobalVar.OpenLock_DID.equals(DID_Str) && !MyApp.BLE_Block){
                                        MyApp.BLE_Block = true;
                                        file_stream.writeText_continue("Info1", "Scan_Data.txt", "Scan_Test: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                                        GlobalVar.OpenLock_DID = "";
                                        GlobalVar.ble_Comm = "AutoUnlock";
                                        GlobalVar.BLE_DisConnected = true;
                                    }else if(GlobalVar.ble_Comm.equals("Scan_Test") && !testInRange && GlobalVar.OpenLock_DID.equals(DID_Str) && !MyApp.BLE_Block){
                                        MyApp.BLE_Block = true;
                                        GlobalVar.ble_Comm = "AutoUnlock_OutOfRange";
                                        GlobalVar.BLE_DisConnected = true;
                                    }
                                }
                            }
                        }
                        }
                       cursor.close();
                        cursor_New.close();

                    } catch (Exception e) {
                        new nfc.api.general_fun.LogException(e);
                    } finally {
                        // The finally block also covers the early returns and exceptions, which
                        // skip the closes above.
                        if (cursor != null) cursor.close();
                        if (cursor_New != null) cursor_New.close();
                    }

                }
            });



            ThreadDevice.start();
        }
    };

    //connect to the given lock after the delay
    private void AutoScan_Sub(final String DID_Str,int ms,final String Comm_Str){

        // After ms milliseconds on mHandler this blocks other scan results and sets the target.
        // DID_Str must be in LockMac.DID_Str, because an index of -1 makes the list lookup throw
        // inside the runnable. The combined address is built like the one in the scan callback,
        // and Auto_connect gets it as MACID with OriginalMAC_Addr as OriginalMACID.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyApp.BLE_Block = true;

                if (!DID_Str.equals("")) {
                    GlobalVar.OpenLock_DID = DID_Str;
                }

                int indx = MyApp.LockMac.DID_Str.indexOf(DID_Str);
                String OriginalMAC_Addr = MyApp.LockMac.OriginalMAC_Addr.get(indx);
                String MAC_Addr = MyApp.LockMac.MAC_Addr.get(indx);
                String MacID = OriginalMAC_Addr.substring(0, 6) + MAC_Addr;

                API_MimeTypeParse.getMimeType(DID_Str);
                API_MimeTypeParse.ParseMimeType(GlobalVar.MimeType, DID_Str, mContext);
                Auto_connect(MacID, OriginalMAC_Addr, DID_Str, Comm_Str);
            }
        }, ms);
    }

    private void Manual_ScanLeDevice( final boolean enable) {
        if (enable) {
            // A new Handler is made on each call, so the caller needs a Looper; the stop fires
            // after Manual_SCAN_PERIOD (10 seconds), and if no adapter is found the call only
            // refreshes it and returns.
            mHandler = new Handler();
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();
                return;
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyApp.mScanning = true;
                    if(mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }

                }
            }, Manual_SCAN_PERIOD);
            MyApp.mScanning = false;

            if(mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }

    }

    //unlock a lock found by scan when GPS unlock is set for it
    public static class GPS_ManualUnlock implements Runnable {

        /**
         * DID of the lock to unlock; the constructor stores it and run reads it.
         */
        private String DID_Str = "";


        public GPS_ManualUnlock(String DID_Str) {
            this.DID_Str = DID_Str;
        }

        @Override
        public void run() {

            file_stream.writeText_continue("Info", "GPS_locate.txt", "Scan to Unlock: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + ": " + DID_Str + "\n", true);

            // Runs only when no GPS unlock is active and no session is connected. It sets RunGPS,
            // starts the "AutoUnlock" path, and restarts a 20-second timer that clears RunGPS, so
            // a second call 10 seconds after the first is ignored while one 25 seconds after goes
            // through.
            if (!GlobalVar.RunGPS && GlobalVar.BLE_DisConnected){
                ClearGlobal_Var clear_Resource = new ClearGlobal_Var();

                    GlobalVar.RunAutoEvent = true;
                    GlobalVar.RunGPS = true;

                    GlobalVar.ManualLock = true;

                    GlobalVar.ActionCode_lock = new byte[]{0x20};

                    com.melrato.quaretor.alarmTimer.AutoScan cControlService = new com.melrato.quaretor.alarmTimer.AutoScan(true, DID_Str, "AutoUnlock");


                    //Avoid quick process for gps
                    mHandler_GPS.removeCallbacks(CleanGPS_Flag);
                    mHandler_GPS.postDelayed(CleanGPS_Flag, 20000);

                    file_stream.writeText_continue("Info", "GPS_locate.txt", "Unlock_Inside: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + ": " + DID_Str + "\n", true);
                    file_stream.writeText_continue("Info", "GPS_locate.txt", "GlobalVar.RunAutoEvent_Inside: " + GlobalVar.RunAutoEvent + "\n", true);

            }

            // Logged on every run, including those the check above skipped.
            file_stream.writeText_continue("Info", "GPS_locate.txt", "Do Unlock: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + ": " + GlobalVar.OpenLock_DID + "\n", true);
        }
    }

    /**
     * Runs on a new thread and does nothing unless the link is down. Non-empty arguments overwrite
     * OpenLock_DID and ble_Comm; empty ones keep the current values.
     */
    private static void Auto_connect(final String MACID,final String OriginalMACID,final String DID_Str,final String Comm_Str){

        Thread OpenRelay = new Thread(new Runnable() {
            @Override
            public void run() {
                if (GlobalVar.BLE_DisConnected) {

                    if (!DID_Str.equals("")) {
                        GlobalVar.OpenLock_DID = DID_Str;
                    }

                    if (!Comm_Str.equals("")) {
                        GlobalVar.ble_Comm = Comm_Str;
                    }

                    try {


                        API_MimeTypeParse.ParseMimeType(GlobalVar.MimeType, GlobalVar.OpenLock_DID, mContext);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The LE scan is stopped before connecting, and SCAN_PERIOD stays at 500 for
                    // later scans.
                    SCAN_PERIOD=500;

                    boolean isPairing_Scan = mBluetoothAdapter.cancelDiscovery();
                    if (mBluetoothAdapter != null) {
                        if (mLeScanCallback != null)
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }

                    String MacID = "";
                    String Addr_Mask = "";
                    // With an explicit MACID, PureControl gets OriginalMACID as the address and
                    // MACID as the mask; with an empty one both come from index 0 of
                    // GetAdvertise_Data, which the scan callback must have filled.
                    if (!MACID.equals("")) {

                        MacID = OriginalMACID;
                        Addr_Mask = MACID;

                    } else {
                        MacID = AutoScan.GetAdvertise_Data.MacID.get(0).toString();
                        Addr_Mask = AutoScan.GetAdvertise_Data.MacID_Mask.get(0).toString();
                    }

                    file_stream.writeText_continue("Info", "ble_write.txt", "Auto LockNM: " + GlobalVar.OpenLock_DID + "\n", true);
                    file_stream.writeText_continue("Info", "ble_write.txt", "Addr_Mask: " + Addr_Mask + "\n", true);
                    file_stream.writeText_continue("Info", "ble_write.txt", "Addr_iOS: " + MacID + "\n", true);

                    //Disconnect current service first
                    try {
                        // Any existing GATT link is disconnected and closed first; errors here are
                        // ignored so the new connection still starts.
                        if (BluetoothLeService.mBluetoothGatt != null) {
                            BluetoothLeService.mBluetoothGatt.disconnect();
                            BluetoothLeService.mBluetoothGatt.close();
                        }
                    } catch (Exception e) {
                    }


                    // PureControl_Start takes over the connection using the chosen addresses and
                    // the latest advertisement data.
                    PureControl getPureControl = new PureControl(mContext);
                    getPureControl.PureControl_Start(MacID, Addr_Mask, false, mContext, GetAdvertise_Data, false);

                }
            }
        });

        OpenRelay.start();
    }

    //reconnect the current GATT connection

    private void ReConnect(){
        // Calls connect on the existing GATT object again, so it needs
        // BluetoothLeService.mBluetoothGatt to be non-null.
        BluetoothLeService.mBluetoothGatt.connect();
    }

    /**
     * Posted by GPS_ManualUnlock 20 seconds after an unlock starts; clearing RunGPS lets the next
     * GPS unlock through.
     */
    public static Runnable CleanGPS_Flag = new Runnable() {
        @Override
        public void run() {
            GlobalVar.RunGPS = false;
        }
    };


}
