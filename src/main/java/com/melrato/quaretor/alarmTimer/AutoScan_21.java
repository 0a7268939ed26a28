/*
 * Drives the app's Bluetooth LE discovery of its registered locks and turns sightings into
 * connections. A periodic ScanBLE pass on Log_Service's scan handler decides from login, page and
 * the global ble_Comm mode whether to open a short filtered scan window, ages each lock's
 * TimeCount toward offline, and retunes interval_time and SCAN_PERIOD. The constructors start a
 * command for one lock: they reconcile it with any open link through GlobalVar and PureControl
 * flags, resolve the lock's address from MyApp.LockMac, and hand it to Auto_connect, which closes
 * any GATT client and starts PureControl. scanCallback matches results against LockMac and
 * triggers GPS unlock, RSSI auto-unlock, pairing and firmware connects, using MyApp.BLE_Block
 * under a class lock so one result claims the link. All state is static and shared with those
 * global classes, and the no-argument constructor must run first because it creates mHandler,
 * which the scan and lock-start paths post on.
 */
package com.melrato.quaretor.alarmTimer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.widget.Toast;

import quaretor.server.backup.ConvertMap;

import ble_test.Main_Test;

import com.melrato.quaretor.BluetoothLeService;
import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.ParseAdvertise;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.data_handle.a_getActionCode_Unlock;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nfc.api.API_MimeTypeParse;
import nfc.api.GlobalVar;
import nfc.api.Log_Service;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.file_stream;
import nfc.api.notification.NotificationMM;

public class AutoScan_21 {
    /**
     * Assigned only by the no-argument constructor; new Handler() binds to the constructing
     * thread's Looper, so the scan stop and lock-start runnables run on that thread.
     */
    private static Handler mHandler;
    /**
     * Filled lazily from the BluetoothManager and then reused; a null value after that lookup
     * means the device has no Bluetooth adapter.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    private static BluetoothManager bluetoothManager;
    /**
     * Fetched again before every scan start and by PrepareScaner; stopScan and startScan are
     * skipped while it is null, as it is with Bluetooth off.
     */
    private static BluetoothLeScanner scanner;
    /**
     * Built only in PrepareScaner; scanLeDevice rebuilds it together with the filters whenever
     * either one is missing.
     */
    private static ScanSettings scanSettings;
    /**
     * Set from MyApp.mContext by the first three constructors and used for system services,
     * toasts, parsing and PureControl; the test constructor reads it without setting it.
     */
    private static Context mContext;
    /**
     * Runs CleanGPS_Flag 20 seconds after a GPS unlock starts.
     */
    public static Handler mHandler_GPS = new Handler();
    /**
     * Holds PureControl.Connect_Count; every start removes the pending copy before posting a new
     * one with no delay, so this class keeps at most one copy queued.
     */
    public static Handler mHandler_CountFW = new Handler();
    /**
     * Advertisement from the last scan result that claimed a connect; Auto_connect passes it to
     * PureControl and takes the address from it when MACID is empty, as on the pairing path.
     */
    public static ParseAdvertise.Advertise_Str GetAdvertise_Data;
    /**
     * Milliseconds a scan window stays open before the stop posted by scanLeDevice fires; every
     * assignment in this file sets 500.
     */
    public static int SCAN_PERIOD = 500;
    /**
     * Pass interval in milliseconds chosen by ScanBLE; within one pass later rules overwrite
     * earlier ones, so the last matching rule wins. In this file it is read only by the log
     * counter.
     */
    public static int interval_time = 1500;
    /**
     * Service UUID filters for startScan; a scan is started only while this holds at least one
     * filter.
     */
    private static List<ScanFilter> scanFilters = new ArrayList<>();
    /**
     * Time of the last OutOfRange notification; another is shown only after 7000 ms have passed.
     */
    private static long getNowTime;
    private static long getScanNowTime;
    /**
     * Counts passes in which every lock had expired; once it exceeds 30, interval_time becomes
     * 5000. Nothing in this file resets it.
     */
    private static int interval_count = 0;
    public static int Check_BusyCount = 0;
    /**
     * Time of the last ScanBLE call, skipped calls included.
     */
    private static long getTime_Minus;
    /**
     * Rough seconds since the last Scan_Interval log, counted in whole seconds of interval_time
     * per pass.
     */
    private static int print_log_count = 0;
    private ArrayList<BluetoothDevice> mLeDevices;

    /**
     * Readies filters and scanner if they are absent, creates mHandler and schedules ScanBLE at
     * once on Log_Service.mHandler_ScanBLE. With MyApp.SupportBLE false nothing happens and
     * mHandler stays unset.
     */
    public AutoScan_21() throws IllegalStateException {
        if (MyApp.SupportBLE) {
            mContext = MyApp.mContext;
            if (scanFilters == null || scanFilters.size() == 0 || scanner == null){
                PrepareScaner();
            }
            mHandler = new Handler();
            new Thread(){
                public void run() {
                    // Removing before posting keeps repeated construction from queuing a second
                    // copy of ScanBLE on the shared handler.
                    Log_Service.mHandler_ScanBLE.removeCallbacks(ScanBLE);
                    Log_Service.mHandler_ScanBLE.postDelayed(ScanBLE, 0);
                }
            }.start();
        }
    }

    /**
     * One pass of the background cycle; each call does its work on a new thread so the handler
     * thread never waits on the scan start, list updates or file writes. scanCallback removes it
     * from its handler when a GPS unlock fires.
     */
    public static Runnable ScanBLE = new Runnable() {
        @Override
        public void run() {
            new Thread(){
                public void run() {
                    // Any call within 1000 ms of the previous call is dropped, and the stamp still
                    // moves forward, so calls at 0, 600 and 1200 ms run only the first: a run
                    // needs a full 1000 ms gap since the last call.
                    if (System.currentTimeMillis() - getTime_Minus < 1000) {
                        getTime_Minus = System.currentTimeMillis();
                        return;
                    }

                    getTime_Minus = System.currentTimeMillis();
                    try {
                        boolean IsScan = false;
                        // Scanning is considered only for a logged-in account, stored in Infos as
                        // the string "1".
                        boolean IsLogin = Infos.singleton(MyApp.mContext).getLogin().equals("1");
                        if (IsLogin) {
                            // A scan window opens when auto scan is on, when the home lock page is
                            // in front, when any touch auto-lock is configured, or when ble_Comm
                            // names one of these modes; the contains() tests also match suffixed
                            // forms such as "Sync_Only_Restart".
                            if ((MyApp.IsAutoScan) ||
                                    (GlobalVar.ble_Comm.equals("Pairing")) ||
                                    (MyApp.IsFront && MyApp.ListPage != null && MyApp.ListPage.equals("HomeLock")) ||
                                    (GlobalVar.ble_Comm.equals("AutoUnlock")) ||
                                    (GlobalVar.ble_Comm.equals("FW_Update")) ||
                                    (GlobalVar.ble_Comm.equals("Sync_Only_FW")) ||
                                    (GlobalVar.ble_Comm.equals("Scan_Only_GPS")) ||
                                    (GlobalVar.ble_Comm.equals("Command_FW_Keep")) ||
                                    (GlobalVar.ble_Comm != null && GlobalVar.ble_Comm.contains("Sync_Only")) ||
                                    (GlobalVar.ble_Comm != null && GlobalVar.ble_Comm.contains("Only_Silent")) ||
                                    (GlobalVar.ble_Comm.equals("AddMode")) ||
                                    (GlobalVar.ble_Comm.contains("Diagnose")) ||
                                    GlobalVar.ble_Comm.contains("Sync_Wifi") ||
                                    GlobalVar.ble_Comm.equals("GlobalVar.GatewayPair") ||
                                    GlobalVar.ble_Comm.equals("Client_Sync") ||
                                    GlobalVar.ble_Comm.equals("Scan_Test") ||
                                    GlobalVar.ble_Comm.equals("Full_Sync") ||
                                    MyApp.getAllAutoLock_Touch.length > 0) {
                                // scanLeDevice skips this request while the previous window is
                                // still open.
                                PureScan("", MyApp.mContext);
                                IsScan = true;
                            }
                        }

                        // Aging runs only while no link is open and at least one lock is
                        // registered; each pass takes one off every lock's TimeCount.
                        if ((MyApp.LockMac.DID_Str.size() > 0) && (GlobalVar.BLE_DisConnected)) {
                            int Count = 0;
                            //Prepare Count and Change to offline if no device found
                            for (int i = 0; i < MyApp.LockMac.DID_Str.size(); i++) {
                                // A lock at 0 or below counts as unseen; its TimeCount keeps
                                // dropping below zero on later passes.
                                MyApp.LockMac.TimeCount.set(i, (MyApp.LockMac.TimeCount.get(i) - 1));
                                if (MyApp.LockMac.TimeCount.get(i) <= 0) {
                                    Count++;
                                    //Change to offline if there no long exist in scan
                                    if (!MyApp.LockMac.TYPE.get(i).equals("2")) {
                                        MyApp.LockMac.UpdateStatus.set(i, 1);
                                        MyApp.LockMac.TYPE.set(i, "2");
                                    }
                                }

                                // Count can equal the list size only at the last index and only
                                // when every lock has expired, so interval_count rises by at most
                                // one per pass; with three expired locks Count reaches 3 at index
                                // 2.
                                if (Count == MyApp.LockMac.DID_Str.size()) {
                                    interval_count = interval_count + 1;
                                    if (interval_count > 30)
                                        interval_time = 5000;
                                }
                            }

                            // Touch auto-lock configured gives 4000 ms, which the rules below may
                            // still override.
                            if (MyApp.getAllAutoLock_Touch.length > 0) {
                                interval_time = 4000;
                                SCAN_PERIOD = 500;
                            }
                            // GPS_Unlock_SetDB is a list, so this matches when any lock has the
                            // setting "5"; the 2000 ms then replaces the 4000 set above.
                            if (MyApp.LockMac.GPS_Unlock_SetDB.indexOf("5") > -1) {
                                interval_time = 2000;
                                SCAN_PERIOD = 500;
                            }

                            // Away from the home lock page, touch auto-locks decide: the flag is
                            // set as soon as one listed DID is registered with TYPE other than
                            // "2", giving 1500 ms; if every listed lock is unregistered or "2",
                            // 4000 ms is used. Two touch locks that are both offline give 4000.
                            if (MyApp.ListPage != null && !MyApp.ListPage.equals("HomeLock")) {
                                String[] getAllAutoLock_Touch = MyApp.getAllAutoLock_Touch;
                                if (getAllAutoLock_Touch.length > 0) {
                                    boolean IsOffline = false;
                                    for (int AutoI = 0; AutoI < getAllAutoLock_Touch.length; AutoI++) {
                                        int AutoLock_Index = MyApp.LockMac.DID_Str.indexOf(getAllAutoLock_Touch[AutoI]);
                                        if (AutoLock_Index >= 0 && !MyApp.LockMac.TYPE.get(AutoLock_Index).equals("2")) {
                                            IsOffline = true;
                                            break;
                                        }
                                    }

                                    if (!IsOffline) {
                                        interval_time = 4000;
                                        SCAN_PERIOD = 500;
                                    } else {
                                        interval_time = 1500;
                                        SCAN_PERIOD = 500;
                                    }
                                }

                            }

                            // Last rule and so the strongest: the home page in front or any of
                            // these command modes fixes the interval at 2000 ms, whatever the
                            // touch and GPS rules chose.
                            if ((MyApp.IsFront && MyApp.ListPage != null && MyApp.ListPage.equals("HomeLock"))
                                    || (GlobalVar.ble_Comm != null && GlobalVar.ble_Comm.equals("Pairing"))
                                    || (GlobalVar.ble_Comm != null && GlobalVar.ble_Comm.equals("AutoUnlock"))
                                    || (GlobalVar.ble_Comm != null && GlobalVar.ble_Comm.equals("FW_Update"))
                                    || (GlobalVar.ble_Comm.equals("Sync_Only_FW"))
                                    || GlobalVar.ble_Comm.equals("Client_Sync")
                                    || (GlobalVar.ble_Comm.equals("Scan_Only_GPS"))
                                    || (GlobalVar.ble_Comm != null && GlobalVar.ble_Comm.contains("Sync_Only"))
                                    || (GlobalVar.ble_Comm != null && GlobalVar.ble_Comm.contains("Only_Silent"))
                                    || (GlobalVar.ble_Comm != null && GlobalVar.ble_Comm.equals("Command_IPA"))
                                    || (GlobalVar.ble_Comm.equals("AddMode"))
                                    || (GlobalVar.ble_Comm.contains("Diagnose"))
                                    || GlobalVar.ble_Comm.contains("Sync_Wifi")
                                    || GlobalVar.ble_Comm.contains("AddMode")
                                    || GlobalVar.ble_Comm.equals("Scan_Test")
                                    || GlobalVar.ble_Comm.equals("Full_Sync")
                                    || GlobalVar.ble_Comm.equals("GlobalVar.GatewayPair"))
                            {
                                interval_time = 2000;
                                SCAN_PERIOD = 500;
                            }
                        }

                        // The test runs before the add, so at 2000 ms per pass the counter reads
                        // 0, 2, …, 32 and the log is written on the seventeenth pass, after which
                        // counting restarts at zero plus that pass's share.
                        if (print_log_count > 30) {
                            LogShow.Log_Show("Scan_Interval", "IsScan: " + IsScan + ", GlobalVar.ble_Comm: " + GlobalVar.ble_Comm+
                            " , interval_time: "+ Integer.toString(interval_time)+", SCAN_PERIOD: "+ Integer.toString(SCAN_PERIOD)+
                            ", getAllAutoLock_Touch: "+ Integer.toString(MyApp.getAllAutoLock_Touch.length)+", getAllAutoLock_GPS: "+ Integer.toString(MyApp.getAllAutoLock_GPS.length));
                            print_log_count = 0;
                        }
                        // Integer division drops the fraction, so 1500 ms adds 1 and 4000 ms adds
                        // 4.
                        print_log_count = print_log_count + interval_time / 1000;
                    } catch (Exception e) {
                        // Any exception in the pass is logged here and ends that pass.
                        new LogException(e);
                    }
                }
            }.start();
        }
    };

    /**
     * Resolves the manager and adapter on first use, shows the not-supported toast and returns
     * when the device has no adapter, and otherwise asks scanLeDevice for a window.
     */
    private static void PureScan(String BLE_Command, Context context) {
        if (bluetoothManager == null)
            bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothAdapter == null)
            mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(mContext, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // MyApp.mScanning is the gate: scanLeDevice does nothing when it is false, clears it
            // when a window opens, and its delayed stop sets it again, so passes arriving during a
            // window are skipped.
            scanLeDevice(MyApp.mScanning);
        } catch (Exception e) {
            new LogException(e);
        }
    }

    /**
     * Normal Scan for LE device
     *
     * @param enable
     */
    @SuppressLint("NewApi")
    private static void scanLeDevice(final boolean enable) {
        // With SCAN_PERIOD 500, a window opened at time t closes near t+500, when mScanning turns
        // true and the next pass may scan again; a false argument does nothing.
        if (enable) {
            try {
                // The stop is posted before startScan, so the gate reopens after SCAN_PERIOD
                // whether or not the scan actually started.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MyApp.mScanning = true;
                        if (mBluetoothAdapter.isEnabled()  && scanner != null && scanCallback != null)
                            scanner.stopScan(scanCallback);

                    }
                }, SCAN_PERIOD);
            } catch (Exception e) {
                new LogException(e);
            }
            // Closes the gate for the length of this window.
            MyApp.mScanning = false;
            // Taken fresh from the default adapter each time; it is null while Bluetooth is off.
            scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanFilters == null || scanSettings == null || scanFilters.size() == 0 || scanner == null){
                PrepareScaner();
            }

            try {
                // Starts only with Bluetooth on, a scanner present and at least one filter.
                if (mBluetoothAdapter.isEnabled() && scanner != null && (scanFilters != null && scanFilters.size() > 0)) {
                    file_stream.writeText_continue("Info1", "Scan_test.txt", "Start Scan: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                    // Results the controller still holds for scanCallback are delivered before the
                    // new scan begins.
                    scanner.flushPendingScanResults(scanCallback);
                    // Only advertisements matching one of the filters reach scanCallback.
                    scanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            } catch (Exception e) {
                new LogException(e);
            }
        }
    }

    /**
     * Each call replaces the filter list with a new one holding the three entries below.
     */
    private static void PrepareScaner(){
        ScanSettings.Builder localBuilder;
        localBuilder = new ScanSettings.Builder();
        // 2 is ScanSettings.SCAN_MODE_LOW_LATENCY, the most frequent scanning the platform offers.
        localBuilder.setScanMode(2);
        localBuilder.setScanMode(2);
        scanSettings = localBuilder.build();
        scanFilters = new ArrayList<>();
        // A result is reported when it advertises any one of the three BluetoothLeService service
        // UUIDs.
        ScanFilter localScanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BluetoothLeService.UUID_Pair_Service)).build();
        scanFilters.add(localScanFilter);
        localScanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BluetoothLeService.UUID_Manual_Service)).build();
        scanFilters.add(localScanFilter);
        localScanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BluetoothLeService.UUID_f0_Service)).build();
        scanFilters.add(localScanFilter);
        // Refreshed here too; a call made with Bluetooth off leaves scanner null, and the next
        // scanLeDevice call tries again.
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    /**
     * Starts command Comm_Str for lock DID_Str after reconciling it with any open link or pending
     * connect. When a link is open or a connect is being prepared, the command is stored in
     * New_OpenLock_DID and New_ble_Comm with "_Restart" appended and the link may be dropped;
     * otherwise it becomes ble_Comm and the lock is connected directly or left to scanCallback,
     * depending on GlobalVar.GoScan. Bluetooth off, no BLE support or StartScan false do nothing
     * beyond setting unlock_start and MsgMonitor.
     */
    @SuppressLint("NewApi")
    public AutoScan_21(boolean StartScan, String DID_Str, String Comm_Str) throws IllegalStateException {
        GlobalVar.unlock_start = System.currentTimeMillis();
        PureControl.MsgMonitor = true;

        //UnLock Action
        if (QuaretorMain_1.EnableBlueTooth() && MyApp.SupportBLE && StartScan) {
            mContext = MyApp.mContext;
            if (bluetoothManager == null)
                bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothAdapter == null)
                mBluetoothAdapter = bluetoothManager.getAdapter();

            // Connect_Count restarts at once for every accepted request.
            mHandler_CountFW.removeCallbacks(PureControl.Connect_Count);
            mHandler_CountFW.postDelayed(PureControl.Connect_Count, 0);

            // Any queued command is cleared first; the branches below may store a new one.
            GlobalVar.New_OpenLock_DID = "";
            GlobalVar.New_ble_Comm = "";
            GlobalVar.MimeType = "";

            // The single-pass do/while lets the break below leave early without calling
            // AutoScan_Sub or clearing the done flags.
            do {
                // An empty ble_Comm means no command is active, so the link is treated as closed
                // and no connect as prepared, which sends an idle start to the direct branch
                // below.
                if (GlobalVar.ble_Comm.equals("")) {
                    GlobalVar.ble_Done = true;
                    GlobalVar.BLE_DisConnected = true;
                    PureControl.Prepare_Connect = false;
                }

                // These long-running commands switch on PureControl.goMonitor;
                // contains("Diagnose") covers every Diagnose variant.
                if ((Comm_Str.equals("Sync_Wifi")) || (Comm_Str.equals("AddMode")) || (Comm_Str.equals("FW_Update")) || (Comm_Str.contains("Diagnose")) || (Comm_Str.equals("Sync_Only_FW"))) {
                    PureControl.goMonitor = true;
                }

                PureControl.StartMonitor = true;
                // The connect counter survives only for FW commands without "Sync": "FW_Update"
                // keeps it, while "Sync_Only_FW" and "Unlock" reset it to 0.
                if (!Comm_Str.contains("FW")) {
                    PureControl.nowCount = 0;
                } else {
                    if (Comm_Str.contains("Sync")) {
                        PureControl.nowCount = 0;
                    }
                }

                // A connect is already being prepared: with no link open the request is only
                // queued; with a link open it is queued and the link dropped, unless the current
                // command is itself a restart, in which case this start continues.
                if (PureControl.Prepare_Connect) {
                    if (GlobalVar.BLE_DisConnected) {
                        PureControl.PrintState("2 PureControl nowPureScan");
                        GlobalVar.New_OpenLock_DID = DID_Str;
                        GlobalVar.New_ble_Comm = Comm_Str + "_Restart";
                        // Leaves the do/while, so nothing starts now.
                        break;
                    } else {
                        if (!GlobalVar.ble_Comm.contains("_Restart")) {
                            PureControl.PrintState("3 PureControl nowPureScan");
                            GlobalVar.New_ble_Comm = Comm_Str + "_Restart";
                            GlobalVar.New_OpenLock_DID = DID_Str;
                            // Drops the open link and marks it closed at once; this start does
                            // nothing more.
                            PureControl.getInstance(mContext).OnDisconnectClick("3 Extra_Sync");
                            GlobalVar.BLE_DisConnected = true;
                            return;
                        }
                    }
                } else {
                    // With no link open the request becomes the active command outright.
                    if (GlobalVar.BLE_DisConnected) {
                        GlobalVar.ble_Comm = Comm_Str;
                    } else {
                        // An open Only_Silent link is preempted: when BLE_State reads
                        // "broadcastUpdate" the globals are reset and the request restarts through
                        // a new instance; otherwise the request is queued and the link dropped.
                        // Both paths return.
                        if (GlobalVar.ble_Comm.equals("Only_Silent")) {
                            if (MyApp.BLE_State.equals("broadcastUpdate")) {
                                MyApp.BLE_State = "";
                                GlobalVar.BLE_DisConnected = true;
                                new ClearGlobal_Var();
                                GlobalVar.ble_Comm = Comm_Str;
                                // Re-enters with BLE_DisConnected already true, so the inner call
                                // adopts Comm_Str instead of queuing it.
                                new AutoScan_21(true, DID_Str, Comm_Str);
                            } else {
                                GlobalVar.New_OpenLock_DID = DID_Str;
                                GlobalVar.New_ble_Comm = Comm_Str + "_Restart";
                                PureControl.getInstance(mContext).OnDisconnectClick("1 Extra_Sync");
                                GlobalVar.BLE_DisConnected = true;
                            }
                            return;
                        } else {
                            // Any other open command that is not itself a restart is queued behind
                            // a disconnect; a "_Restart" command falls through and keeps its
                            // ble_Comm.
                            if (!GlobalVar.ble_Comm.contains("_Restart")) {
                                PureControl.PrintState("1 PureControl nowPureScan");
                                file_stream.writeText_continue("Info", "ble_write.txt", "Autoscan : " + GlobalVar.ble_Comm + "\n", true);
                                GlobalVar.New_OpenLock_DID = DID_Str;
                                GlobalVar.New_ble_Comm = Comm_Str + "_Restart";
                                PureControl.getInstance(mContext).OnDisconnectClick("1 Extra_Sync");
                                GlobalVar.BLE_DisConnected = true;
                                return;
                            }
                        }
                    }
                }

                // With GoScan above 0 the connect is left to scanCallback, which calls
                // Auto_connect only in that case when it sees the lock; at 0 the lock is connected
                // directly.
                if (GlobalVar.GoScan > 0) {
                    return;
                } else {
                    AutoScan_Sub(DID_Str, 0, Comm_Str);
                }

                // Set after the lookup and connect have been posted, marking a session as under
                // way.
                BluetoothLeService.SessionDone = false;
                GlobalVar.ble_Done = false;
                PureControl.PrintState("AutoScan_21");
            } while (false);
        }
    }

    /**
     * Posts, after time_delay ms on mHandler, the address lookup and the connect; BLE_Block is set
     * first so scanCallback stops acting on results. DID_Str must be present in LockMac.DID_Str,
     * since its index goes straight into get().
     */
    private void AutoScan_Sub(final String DID_Str, int time_delay, final String Comm_Str) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String MACID, OriginalMACID;
                MyApp.BLE_Block = true;
                if (!DID_Str.equals(""))
                    GlobalVar.OpenLock_DID = DID_Str;
                int Lock_index = MyApp.LockMac.DID_Str.indexOf(DID_Str);
                OriginalMACID = MyApp.LockMac.OriginalMAC_Addr.get(Lock_index);
                MACID = MyApp.LockMac.MAC_Addr.get(Lock_index);
                // The connect address is the first six characters of the original address followed
                // by the stored MAC_Addr, the value scanCallback compares with the first 11
                // characters of scanned addresses.
                MACID = OriginalMACID.substring(0, 6) + MACID;

                // No address available yet, retry the whole start later
                if ("".equals(MyApp.LockMac.MAC_Addr.get(Lock_index))) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                new AutoScan_21(true, DID_Str, Comm_Str);
                            else
                                new AutoScan(true, DID_Str, Comm_Str);
                        }
                    }, 500);
                    return;
                }

                // The lock's MIME type is looked up and parsed before connecting; Auto_connect
                // parses it again and stops if that fails.
                API_MimeTypeParse.getMimeType(DID_Str);
                API_MimeTypeParse.ParseMimeType(GlobalVar.MimeType, DID_Str, mContext);
                Auto_connect(MACID, OriginalMACID, false, DID_Str, Comm_Str);
                PureControl.PrintState("After Auto_connect");
            }
        }, time_delay);
    }

    // Connect to a single lock and run the given command on it
    @SuppressLint("NewApi")
    public AutoScan_21(String DID_Str, boolean IsAutoMode, String Comm_Str) {
        GlobalVar.unlock_start = System.currentTimeMillis();

        if (QuaretorMain_1.EnableBlueTooth() && MyApp.SupportBLE) {

            mContext = MyApp.mContext;
            if (bluetoothManager == null)
                bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothAdapter == null)
                mBluetoothAdapter = bluetoothManager.getAdapter();

            AutoScan_OneLock(DID_Str, 0, Comm_Str);
            BluetoothLeService.SessionDone = false;
            GlobalVar.ble_Done = false;
        }
    }

    /**
     * Same lookup and connect as AutoScan_Sub, but an empty stored address is not retried: MACID
     * is then just the first six characters of the original address.
     */
    private void AutoScan_OneLock(final String DID_Str, int time_delay, final String Comm_Str) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String MACID, OriginalMACID;
                MyApp.BLE_Block = true;
                if (!DID_Str.equals(""))
                    GlobalVar.OpenLock_DID = DID_Str;
                int Lock_index = MyApp.LockMac.DID_Str.indexOf(DID_Str);
                OriginalMACID = MyApp.LockMac.OriginalMAC_Addr.get(Lock_index);
                MACID = MyApp.LockMac.MAC_Addr.get(Lock_index);
                MACID = OriginalMACID.substring(0, 6) + MACID;

                API_MimeTypeParse.getMimeType(DID_Str);
                API_MimeTypeParse.ParseMimeType(GlobalVar.MimeType, DID_Str, mContext);
                Auto_connect(MACID, OriginalMACID, false, DID_Str, Comm_Str);
            }
        }, time_delay);
    }

    // Unlocks a lock found by scanning when GPS unlock is set for it
    public static class GPS_ManualUnlock implements Runnable {
        private String DID_Str;
        public GPS_ManualUnlock(String ParseDID) {
            DID_Str = ParseDID;
        }

        /**
         * The log lines are always written, but the unlock starts only when no GPS unlock is
         * running and no link is open; RunGPS then blocks repeats until CleanGPS_Flag clears it 20
         * seconds later.
         */
        public void run() {
            file_stream.writeText_continue("Info","GPS_locate.txt","Scan to Unlock: "+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + ": "+
                    DID_Str+"\n",true);
            if (!GlobalVar.RunGPS && GlobalVar.BLE_DisConnected) {
                // Globals are reset before the command is set, so the new instance starts idle
                // with ManualLock on and action code 0x20.
                new ClearGlobal_Var();
                GlobalVar.RunAutoEvent = true;
                GlobalVar.RunGPS = true;
                GlobalVar.ble_Comm = "AutoUnlock";
                GlobalVar.ManualLock = true;
                GlobalVar.ActionCode_lock = new byte[] {0x20};
                new AutoScan_21(true, DID_Str, GlobalVar.ble_Comm);
                // Removing first restarts the 20-second timer instead of queuing a second clear.
                mHandler_GPS.removeCallbacks(CleanGPS_Flag);
                mHandler_GPS.postDelayed(CleanGPS_Flag, 20000);

                file_stream.writeText_continue("Info","GPS_locate.txt","Unlock_Inside: "+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + ": "+
                        DID_Str+"\n",true);
                file_stream.writeText_continue("Info","GPS_locate.txt","GlobalVar.RunAutoEvent_Inside: "+GlobalVar.RunAutoEvent+"\n",true);
            }
            file_stream.writeText_continue("Info","GPS_locate.txt","Do Unlock: "+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + ": "+
                    GlobalVar.OpenLock_DID+"\n",true);

        }
    }

    /**
     * Ends the GPS guard set by GPS_ManualUnlock.
     */
    public static Runnable CleanGPS_Flag = new Runnable() {
        public void run() {
            GlobalVar.RunGPS = false;
        }
    };

    /**
     * Runs on a new thread: adopts DID_Str and Comm_Str when non-empty, sets the monitor flags as
     * the three-argument constructor does and restarts Connect_Count. Only for a real command with
     * no link open, other than "Scan_Only", does it parse the MIME type, stop scanning, close any
     * GATT client and start PureControl. IsAutoMode receives the proximity result from
     * scanCallback and false from the constructors.
     */
    private static void Auto_connect(final String MACID, final String OriginalMACID, final boolean IsAutoMode, final String DID_Str, final String Comm_Str) {
        Thread AutoConnect_Thread = new Thread(new Runnable() {
            @Override
            public void run() {
                PureControl.PrintState("Auto_connect start");
                if (!DID_Str.equals(""))
                    GlobalVar.OpenLock_DID = DID_Str;
                if (!Comm_Str.equals(""))
                    GlobalVar.ble_Comm = Comm_Str;

                if ((GlobalVar.ble_Comm.equals("Sync_Wifi")) || (GlobalVar.ble_Comm.equals("AddMode")) || (GlobalVar.ble_Comm.equals("FW_Update")) || (GlobalVar.ble_Comm.contains("Diagnose")) || (GlobalVar.ble_Comm.equals("Sync_Only_FW"))) {
                    PureControl.goMonitor = true;
                }
                PureControl.StartMonitor = true;
                if (!GlobalVar.ble_Comm.contains("FW")) {
                    PureControl.nowCount = 0;
                } else {
                    if (GlobalVar.ble_Comm.contains("Sync")) {
                        PureControl.nowCount = 0;
                    }
                }

                mHandler_CountFW.removeCallbacks(PureControl.Connect_Count);
                mHandler_CountFW.postDelayed(PureControl.Connect_Count, 0);

                if (!GlobalVar.ble_Comm.equals("") && !GlobalVar.ble_Comm.equals("None")) {
                    PureControl.PrintState("Auto_connect, GlobalVar.ble_Comm not None");
                    // Start the real scan connect
                    if (GlobalVar.BLE_DisConnected && !GlobalVar.ble_Comm.equals("Scan_Only")) {
                        try {
                            file_stream.writeText_continue("Info1", "MimeType.txt", "MimeType: " + GlobalVar.MimeType + "\n", true);
                            // A failed or throwing parse ends the attempt with no connect.
                            if (!API_MimeTypeParse.ParseMimeType(GlobalVar.MimeType, GlobalVar.OpenLock_DID, mContext)) {
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }

                        SCAN_PERIOD = 500;
                        // Classic discovery and the LE scan are stopped before the GATT connect.
                        mBluetoothAdapter.cancelDiscovery();
                        if (mBluetoothAdapter.isEnabled() && scanner != null && scanCallback != null) {
                            scanner.stopScan(scanCallback);
                        }
                        String MacID;
                        String Addr_Mask;
                        // A caller's address wins: MacID gets the original address and Addr_Mask
                        // the composed one. With an empty MACID, as from the pairing path, both
                        // come from the first entry of GetAdvertise_Data, which scanCallback has
                        // just filled.
                        if (!MACID.equals("")) {
                            MacID = OriginalMACID;
                            Addr_Mask = MACID;
                        } else {
                            MacID = GetAdvertise_Data.MacID.get(0).toString();
                            Addr_Mask = GetAdvertise_Data.MacID_Mask.get(0).toString();
                        }

                        file_stream.writeText_continue("Info", "ble_write.txt", "Addr_Mask: " + Addr_Mask + "\n", true);
                        file_stream.writeText_continue("Info", "ble_write.txt", "Addr_iOS: " + MacID + "\n", true);

                        try {
                            // An existing GATT client is disconnected and closed first; errors
                            // there are ignored so the new connect still starts.
                            if (BluetoothLeService.mBluetoothGatt != null) {
                                BluetoothLeService.mBluetoothGatt.disconnect();
                                BluetoothLeService.mBluetoothGatt.close();
                            }
                        } catch (Exception e) {
                        }

                        PureControl nowPureScan = new PureControl(mContext);
                        nowPureScan
                                .PureControl_Start(
                                        MacID,
                                        Addr_Mask,
                                        false,
                                        mContext,
                                        GetAdvertise_Data,
                                        IsAutoMode
                                );
                        PureControl.PrintState("After nowPureScan.PureControl_Start");
                    }
                }
            }
        });
        AutoConnect_Thread.start();
    }

    @SuppressLint("NewApi")
    public AutoScan_21(String MACID, String ActionCode, int MimeType, boolean cal_crc16xmodem) throws IllegalStateException {
        String MacID;
        MacID = MACID;
        MacID = ConvertMap.MAC_Convert_Android_BLE_Test(MacID);
        GlobalVar.ble_Comm = ActionCode;
        PureControl nowPureScan = new PureControl(mContext);
        nowPureScan
                .PureControl_Start_BLE_Test(
                        new String(MacID),
                        Integer.parseInt(Main_Test.DataLen_Str),
                        GetAdvertise_Data,
                        cal_crc16xmodem);
    }

    @SuppressLint("NewApi")
    private static ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            file_stream.writeText_continue("Info1", "Scan_test.txt", "Error CallBack: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            file_stream.writeText_continue("Info1", "Scan_test.txt", "NormalCallBack: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);

            super.onScanResult(callbackType, result);
            // The raw advertisement bytes are read on the callback thread and handed to the
            // worker, which does all matching.
            final byte[] getScanData = result.getScanRecord().getBytes();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Every result, matched or not, resets BT_NoWork_Count.
                    GlobalVar.BT_NoWork_Count = 0;
                    String Address = result.getDevice().getAddress();
                    // Only the first 11 characters of the address are compared with
                    // LockMac.MAC_Addr.
                    String MacID = Address.substring(0, 11);
                    try {
                        String DID_Str = "";
                        boolean OpenLock = false;
                        int Lock_index = -1;

                        // A result from a registered lock is always parsed and may trigger GPS
                        // unlock before any of the command checks below.
                        int Lock_index_By_Mac = MyApp.LockMac.MAC_Addr.indexOf(MacID);
                        if (Lock_index_By_Mac > -1) {
                            DID_Str = MyApp.LockMac.DID_Str.get(Lock_index_By_Mac);

                            // A lock set for GPS unlock ("5") is unlocked as soon as it is seen.
                            // ScanBLE is removed from its handler before the unlock is posted
                            // on MyApp.handler.
                            if (MyApp.LockMac.GPS_Unlock_SetDB.get(Lock_index_By_Mac).equals("5")) {
                                MyApp.LockMac.GPS_Unlock.set(Lock_index_By_Mac, 1);
                                Log_Service.mHandler_ScanBLE.removeCallbacks(ScanBLE);
                                MyApp.handler.post(new GPS_ManualUnlock(DID_Str));
                            }

                            // The return value is not kept; the claiming branches below parse
                            // again with both flags true and store the result in
                            // GetAdvertise_Data.
                            ParseAdvertise.AdvertiseData(
                                    getScanData,
                                    result.getDevice().getAddress(),
                                    DID_Str,
                                    mContext,
                                    false,
                                    false
                            );
                        }


                        // OpenLock marks a result from the lock named by OpenLock_DID, and a null
                        // target is normalised to "". Under Scan_Only_GPS a sighting of the target
                        // only sets BLE_Block.
                        if (!(GlobalVar.OpenLock_DID == null || GlobalVar.OpenLock_DID.equals(""))) {
                            Lock_index = MyApp.LockMac.DID_Str.indexOf(GlobalVar.OpenLock_DID);
                            if (Lock_index > -1 && MyApp.LockMac.MAC_Addr.get(Lock_index).equals(MacID)) {
                                OpenLock = true;
                                if (GlobalVar.ble_Comm.equals("Scan_Only_GPS")) {
                                    MyApp.BLE_Block = true;
                                    return;
                                }
                            }
                        } else {
                            GlobalVar.OpenLock_DID = "";
                        }

                        // The class lock makes the BLE_Block test and the claim one step, so when
                        // result threads run together only the first sets BLE_Block and starts a
                        // connect or unlock.
                        synchronized (AutoScan_21.class) {
                        // Advertise_Service_filter must accept the record, and no other result or
                        // start may have claimed the link.
                        if (ParseAdvertise.Advertise_Service_filter(getScanData) && !MyApp.BLE_Block) {
                            // Manual command aimed at this lock, outside the firmware and pairing
                            // modes.
                            if ((GlobalVar.ManualLock) && (OpenLock) && !GlobalVar.ble_Comm.equals("FW_Update") && !GlobalVar.ble_Comm.equals("Pairing") && !GlobalVar.ble_Comm.equals("Command_FW_Keep")) {
                                // With GoScan at 0 the direct path in AutoScan_Sub owns the
                                // connect for these modes, so the sighting is ignored and
                                // BLE_Block stays clear.
                                if (GlobalVar.GoScan == 0 && (GlobalVar.ble_Comm.equals("") || GlobalVar.ble_Comm.contains("None") ||
                                        GlobalVar.ble_Comm.equals("Command_FW_Keep") ||
                                        GlobalVar.ble_Comm.equals("FW_Update") ||
                                        GlobalVar.ble_Comm.equals("Unlock") ||
                                        GlobalVar.ble_Comm.equals("Sync_Only") ||
                                        GlobalVar.ble_Comm.equals("Only_Silent") ||
                                        GlobalVar.ble_Comm.equals("Client_Sync") ||
                                        GlobalVar.ble_Comm.equals("Command_IPA") ||
                                        GlobalVar.ble_Comm.contains("Diagnose") ||
                                        GlobalVar.ble_Comm.equals("Sync_Wifi") ||
                                        GlobalVar.ble_Comm.equals("AddMode") ||
                                        GlobalVar.ble_Comm.equals("Sync_Only_FW") ||
                                        GlobalVar.ble_Comm.equals("Full_Sync") ||
                                        GlobalVar.ble_Comm.contains("_Restart")
                                        ))
                                {
                                    return;
                                }

                                // Claims the link before parsing so later results are ignored.
                                MyApp.BLE_Block = true;
                                GlobalVar.BLE_DisConnected = true;

                                boolean isProximity = ParseAdvertise.Proximity(Address);
                                String Lock_DID = MyApp.LockMac.DID_Str.get(Lock_index);
                                String OriginalMAC_Addr = MyApp.LockMac.OriginalMAC_Addr.get(Lock_index);
                                String MAC_Addr = MyApp.LockMac.MAC_Addr.get(Lock_index);
                                // Same composed address that AutoScan_Sub builds.
                                String Addr = OriginalMAC_Addr.substring(0, 6) + MAC_Addr;

                                GetAdvertise_Data = new ParseAdvertise.Advertise_Str();
                                GetAdvertise_Data = ParseAdvertise.AdvertiseData(getScanData, Addr, Lock_DID, mContext, true, true);

                                // Connects from here only when GoScan is above 0, the case in
                                // which the constructor returned without connecting.
                                if (GlobalVar.GoScan > 0)
                                    Auto_connect(Addr, OriginalMAC_Addr, isProximity, Lock_DID, GlobalVar.ble_Comm);
                            } else {
                                // Reached for Pairing under ManualLock, or for FW_Update and
                                // Command_FW_Keep with or without it; every other mode goes on to
                                // the auto-unlock checks.
                                if (((GlobalVar.ManualLock) || (GlobalVar.ble_Comm.equals("FW_Update"))
                                        || (GlobalVar.ble_Comm.equals("Command_FW_Keep"))) && (GlobalVar.ble_Comm.equals("Pairing") || GlobalVar.ble_Comm.equals("FW_Update") || GlobalVar.ble_Comm.equals("Command_FW_Keep"))) {
                                    // Only records with 0x88 at index 6 and 0xF0 at index 5
                                    // qualify; a record shorter than seven bytes throws and the
                                    // catch logs it.
                                    if (getScanData[6] == (byte) 0x88 && (getScanData[5] == (byte) 0xF0)) {
                                        // A firmware update ignores every lock but its target and
                                        // scanning continues.
                                        if (GlobalVar.ble_Comm.equals("FW_Update") && OpenLock == false) {
                                            MyApp.BLE_Block = false;
                                            return;
                                        } else {
                                            MyApp.BLE_Block = true;
                                            GlobalVar.BLE_DisConnected = true;
                                            boolean isProximity = false;
                                            String Lock_DID;
                                            String OriginalMAC_Addr;
                                            String MAC_Addr;
                                            String Addr;

                                            // Pairing parses with the scanned address and no DID,
                                            // then connects with an empty address so Auto_connect
                                            // takes the address from this parse; it does not check
                                            // GoScan.
                                            if (GlobalVar.ble_Comm.equals("Pairing")) {
                                                GetAdvertise_Data = new ParseAdvertise.Advertise_Str();
                                                GetAdvertise_Data = ParseAdvertise.AdvertiseData(getScanData, result.getDevice().getAddress(), "", mContext, true, true);
                                            }

                                            if (!(GlobalVar.ble_Comm.equals("FW_Update") || GlobalVar.ble_Comm.equals("Command_FW_Keep"))) {
                                                Auto_connect("", "", isProximity, "", GlobalVar.ble_Comm);
                                                return;
                                            }

                                            // Firmware modes take the lock found through
                                            // OpenLock_DID.
                                            Lock_DID = MyApp.LockMac.DID_Str.get(Lock_index);
                                            OriginalMAC_Addr = MyApp.LockMac.OriginalMAC_Addr.get(Lock_index);
                                            MAC_Addr = MyApp.LockMac.MAC_Addr.get(Lock_index);
                                            Addr = OriginalMAC_Addr.substring(0, 6) + MAC_Addr;

                                            GetAdvertise_Data = new ParseAdvertise.Advertise_Str();
                                            // Unlike the manual branch, this parse uses the
                                            // scanned address rather than the composed one.
                                            GetAdvertise_Data = ParseAdvertise.AdvertiseData(getScanData, result.getDevice().getAddress(), Lock_DID, mContext, true, true);
                                            if (GlobalVar.GoScan > 0)
                                                Auto_connect(Addr, OriginalMAC_Addr, isProximity, Lock_DID, GlobalVar.ble_Comm);
                                            return;
                                        }
                                    }
                                }

                                // Auto-unlock and the RSSI test run only outside manual commands
                                // and only for registered locks.
                                if (!GlobalVar.ManualLock) {
                                    if (Lock_index_By_Mac > -1) {
                                        boolean AutoLockEnable = MyApp.LockMac.Autounlock_Flag.get(Lock_index_By_Mac).equals("1");
                                        boolean Found_byProximity = AutoLockEnable;
                                        // The RSSI test command always counts as found
                                        if (GlobalVar.ble_Comm.equals("Scan_Test"))
                                            Found_byProximity = true;

                                        boolean isProximity = ParseAdvertise.Proximity(Address);
                                        // Stored distances are offset by 150: a stored 80 gives
                                        // -70 dBm, so a result at -60 is in range and one at -75
                                        // is not; a stored 150 gives 0, which counts as always in
                                        // range.
                                        int AutoUnlock_Rssi_Distance = MyApp.LockMac.Autounlock_Rssi_Distance.get(Lock_index_By_Mac);
                                        // The test threshold is negated and offset the same way: a
                                        // tempRssi_Set of -90 gives -60 dBm.
                                        int tempRssi_Set = (MyApp.tempRssi_Set * -1) - 150;
                                        AutoUnlock_Rssi_Distance = AutoUnlock_Rssi_Distance - 150;
                                        boolean UnLock_Rssi_Distance = false;

                                        if (AutoUnlock_Rssi_Distance == 0) {
                                            UnLock_Rssi_Distance = true;
                                        } else if (result.getRssi() > AutoUnlock_Rssi_Distance) {
                                            UnLock_Rssi_Distance = true;
                                        }

                                        // With auto-unlock off, outside Scan_Test, no distance can
                                        // trigger an unlock.
                                        if (Found_byProximity == false)
                                            UnLock_Rssi_Distance = false;

                                        // InTime holds only for Scan_Test on the target lock above
                                        // the test threshold.
                                        boolean InTime = false;
                                        if (GlobalVar.ble_Comm.equals("Scan_Test") && (OpenLock)) {
                                            if (result.getRssi() > tempRssi_Set)
                                                InTime = true;
                                        }

                                        //Auto unlock when normal situation
                                        if (isProximity && Lock_index_By_Mac > -1 && !MyApp.BLE_Block) {
                                            file_stream.writeText_continue("Info1", "Scan_Data.txt", "After AutoUnlock: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);

                                            if (UnLock_Rssi_Distance) {
                                                // A lock whose client is suspended in Infos for the
                                                // current fid is not unlocked, and BLE_Block stays
                                                // clear.
                                                boolean Have_Suspend = Infos.singleton().getClientSuspend(DID_Str, Infos.singleton().getFid()).equals("1");
                                                if (Have_Suspend) {
                                                    return;
                                                }

                                                MyApp.BLE_Block = true;
                                                GlobalVar.BLE_DisConnected = true;
                                                // The fixed code is replaced at once by the lock's
                                                // own code from a_getActionCode_Unlock.
                                                GlobalVar.ActionCode_lock = new byte[] {0x20};
                                                GlobalVar.ActionCode_lock = new a_getActionCode_Unlock().GetActionCode(DID_Str);

                                                // Hands the unlock to the three-argument
                                                // constructor, or to AutoScan before Lollipop; with
                                                // BLE_DisConnected just set it adopts "AutoUnlock"
                                                // unless a connect is being prepared.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                                    new AutoScan_21(true, DID_Str, "AutoUnlock");
                                                else
                                                    new AutoScan(true, DID_Str, "AutoUnlock");
                                            } else if (AutoLockEnable && System.currentTimeMillis() - getNowTime > 7000) {
                                                getNowTime = System.currentTimeMillis();
                                                NotificationMM.NotificationShow("OutOfRange", DID_Str, Infos.singleton().getLockNameByDID(DID_Str), "", mContext);
                                            }

                                            // The scan stops whenever a near lock is handled,
                                            // unlocked or not.
                                            if (mBluetoothAdapter.isEnabled() && scanner != null && scanCallback != null) {
                                                scanner.stopScan(scanCallback);
                                            }
                                        } else if (GlobalVar.ble_Comm.equals("Scan_Test") && InTime && GlobalVar.OpenLock_DID.equals(DID_Str) && !MyApp.BLE_Block) {
                                            MyApp.BLE_Block = true;
                                            file_stream.writeText_continue("Info1", "Scan_Data.txt", "Scan_Test: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                                            GlobalVar.OpenLock_DID = "";
                                            GlobalVar.ble_Comm = "AutoUnlock";
                                            GlobalVar.ble_Comm_Scan = "AutoUnlock";
                                            GlobalVar.BLE_DisConnected = true;
                                            if (mBluetoothAdapter.isEnabled() && scanner != null && scanCallback != null) {
                                                scanner.stopScan(scanCallback);
                                            }
                                        } else if (GlobalVar.ble_Comm.equals("Scan_Test") && !InTime && GlobalVar.OpenLock_DID.equals(DID_Str) && !MyApp.BLE_Block) {
                                            MyApp.BLE_Block = true;
                                            GlobalVar.ble_Comm = "AutoUnlock_OutOfRange";
                                            GlobalVar.ble_Comm_Scan = "AutoUnlock_OutOfRange";
                                            GlobalVar.BLE_DisConnected = true;
                                            if (mBluetoothAdapter.isEnabled() && scanner != null && scanCallback != null) {
                                                scanner.stopScan(scanCallback);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        }
                    } catch (Exception e) {
                        new LogException(e);
                    }
                }
            }).start();
        }
    };

    private static BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    device.getName();
                    device.getAddress().substring(0, 11);
                }
            });
        }
    };
}
