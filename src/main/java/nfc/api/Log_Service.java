/*
 * Runs as an Android service that keeps a set of periodic tasks going on static Handlers. These
 * tasks run BLE scan rounds, reset a BLE block flag or backup flags left set for too long, start
 * automatic backup once login is confirmed, poll for lock status changes to refresh the home list,
 * flush the app log and check the app version daily. onStartCommand stores the context, cancels
 * pending posts through removeChains, then posts each chain, and every runnable reposts itself.
 * The static flags and counters are shared with the rest of the app. WriteLogFile and MoveOTA_SN
 * are separate helpers over the per-lock log tables.
 */
package nfc.api;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.BluetoothLeService;
import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.db.getLockList;
import com.melrato.quaretor.gateway.firmware.GetAgent;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.b_OneLockModel;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.PersonalSetting;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_CheckApp;
import com.melrato.keybutler.ota.service.CreateServiceID;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;

import java.util.Date;

import nfc.api.general_fun.Check_Wifi;
import nfc.api.general_fun.Internal_file_stream;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.file_stream;

public class Log_Service extends Service {

    /**
     * Binding is not supported; the service is only driven by start commands, as issued by
     * start().
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    public static Handler mHandler_ScanBLE;
    public static Handler handler_scan = new Handler();
    public static Handler mHandler_Xml_Check;
    private static Handler handler = new Handler();
    private static Handler mHnadler_Block = new Handler();
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, so the version check runs once a day.
     */
    private static long CheckVersion = 24 * 60 * 60 * 1000;
    /**
     * Assigned in onStartCommand; the static CheckLogin and AutoBackup read it, so they must not
     * run before the first start command.
     */
    private static Context mContext ;
    private int Service_Count = 0;
    /**
     * Counts consecutive 2-second CheckIsBlock ticks during which MyApp.BLE_Block stayed true.
     */
    private static int BLE_Block_Count = 0;
    public static Handler mHandler_ClientSync = new Handler();
    public static Handler mHandler_Monitor = new Handler();
    /**
     * Raised by AutoBackup on each tick with Wi-Fi and no BLE block, zeroed when a backup starts
     * or when CheckIsUnderBackup clears the backup flags.
     */
    public static int BackupCount = 0;
    /**
     * Time of the last UpdateUI call, used by RefreshUI to keep calls more than one second apart.
     */
    public static long getUI_NowTime = 0;
    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 a service launched with startForegroundService must call startForeground
        // soon, so it is done here as well as on each start command.
        if (Build.VERSION.SDK_INT >= 26) {
            CreateServiceID serviceID = new CreateServiceID();
            startForeground(1, serviceID.notification_pub);
        }
    }

    /**
     * Issues the start from a new thread, using startForegroundService from API 26 to match the
     * startForeground calls.
     */
    public static void start(final Context context) {

        new Thread() {
            public void run() {
                Intent i = new Intent(context, Log_Service.class);
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(i);
                } else {
                    context.startService(i);
                }
            }

        }.start();
    }
    /**
     * Every start command clears and posts all the periodic tasks again. ScanBLE is the only one that removes
     * its own pending posts before it reschedules.
     */
    public  int onStartCommand(Intent intent, int flags, int startId)
    {
        mContext=this;
        getLockList.LockListData(this);
        // Created only when BLE is supported; otherwise the field keeps its previous value,
        // possibly null.
        if(MyApp.SupportBLE)
            mHandler_ScanBLE = new Handler();

        // A login value other than "1" means not logged in, and only then is this handler created.
        if(!Infos.singleton(MyApp.mContext).getLogin().equals("1"))//未登入状态
            mHandler_Xml_Check = new Handler();

        // Clearing pending posts first keeps a repeated start command from running two copies of
        // each chain.
        removeChains();
        handler_scan.postDelayed(ScanBLE, 0);
        mHnadler_Block.postDelayed(CheckIsBlock,1000);
        mHnadler_Block.postDelayed(CheckIsUnderBackup,1000);
        // The first version check waits the full 24 hours; CheckLogin, RefreshUI and UploadLog
        // start after 5 s, 1 s and 30 s.
        handler.postDelayed(Check_AppVersion, CheckVersion);
        handler.postDelayed(CheckLogin, 1000*5);
        handler.postDelayed(RefreshUI, 1000*1);
        handler.postDelayed(UploadLog, 1000*30);

        if (Build.VERSION.SDK_INT >= 26) {
            CreateServiceID serviceID = new CreateServiceID();
            startForeground(1, serviceID.notification_pub);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until start() is called again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        removeChains();
        super.onDestroy();
    }

    /**
     * CheckAutoBackup is removed here even though onStartCommand never posts it directly, because
     * CheckLogin posts it once login is confirmed.
     */
    private void removeChains()
    {
        handler_scan.removeCallbacks(ScanBLE);
        mHnadler_Block.removeCallbacks(CheckIsBlock);
        mHnadler_Block.removeCallbacks(CheckIsUnderBackup);
        handler.removeCallbacks(Check_AppVersion);
        handler.removeCallbacks(CheckLogin);
        handler.removeCallbacks(CheckAutoBackup);
        handler.removeCallbacks(RefreshUI);
        handler.removeCallbacks(UploadLog);
    }

    private Runnable ScanBLE = new Runnable()
    {
        public void run()
        {
            // Drops any queued copy so that only the post made below stays pending.
            handler_scan.removeCallbacks(ScanBLE);

            // A new scanner object is built each round, and the next round is scheduled with that
            // class's interval_time.
            if (Build.VERSION.SDK_INT >= 21) {
                new AutoScan_21();
                handler_scan.postDelayed(this, AutoScan_21.interval_time);
            } else {
                new AutoScan();
                handler_scan.postDelayed(this, AutoScan.interval_time);
            }

            file_stream.writeText_continue("Info1","ScanBLE.txt","ScanBLE_End: "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
    };

    /**
     * Every 2 s; while disconnected and blocked, the count reaches 6 on the sixth consecutive tick
     * (about 12 s) and the block flag is reset.
     */
    private Runnable CheckIsBlock = new Runnable() {
        public void run() {
            if (MyApp.BLE_Block)
                BLE_Block_Count++;
            else
                BLE_Block_Count = 0;

            if (GlobalVar.BLE_DisConnected && BLE_Block_Count > 5)           //Disconnected and blocked for too long
                MyApp.BLE_Block = false;                   //Reset it to available

            mHnadler_Block.postDelayed(this,2000);
        }};

    private Runnable CheckIsUnderBackup = new Runnable() {
        public void run() {
            // Checked every 5 s. AutoBackup adds one per 15-second tick, so 21 counted ticks
            // (about 315 s) without a backup starting clear both backup flags.
            if(BackupCount>20){
                MyApp.UnderBackup_Manual = false;
                MyApp.UnderBackup = false;
                BackupCount = 0;
                file_stream.writeText_continue("Info1","BackupCount.txt","BackupCount clear "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            }

            mHnadler_Block.postDelayed(this,5000);
        }};

    /**
     * Polls every 15 s until the tbParam table works and login is "1", then hands over to
     * CheckAutoBackup in 30 s and stops reposting itself.
     */
    public static Runnable CheckLogin = new Runnable() {
        public void run() {
            if(Infos.singleton().IsTableWork("tbParam")&&Infos.singleton(mContext).getLogin().equals("1")){
                handler.postDelayed(CheckAutoBackup, 1000*30);
            }else
                handler.postDelayed(this, 1000*15);
        }};

    public static Runnable CheckAutoBackup = new Runnable() {
        public void run() {
            file_stream.writeText_continue("Info1","AutoBackup.txt","AutoBackup_Start: "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            AutoBackup();

            // Reposts every 15 s whatever AutoBackup did, since AutoBackup catches its own
            // exceptions.
            handler.postDelayed(this, 1000*15);
        }};

    private static void AutoBackup(){
        try {
            // Ticks are counted only while Wi-Fi is up and BLE is not blocked, so BackupCount
            // measures how long backup has been possible but has not started.
            if (Check_Wifi.isWifiConnected(mContext) && !MyApp.BLE_Block) {
                BackupCount++;

                // UnderBackup is set before BackupFunction is called, so later ticks skip this
                // branch until something clears the flag. CheckIsUnderBackup clears it once
                // BackupCount passes 20.
                if (!MyApp.UnderBackup_Manual && !MyApp.UnderBackup && Infos.singleton().getIsBackup() && Infos.singleton(mContext).isRegistered() && Infos.singleton(mContext).getLogin().equals("1")) {
                    BackupCount = 0;
                    MyApp.UnderBackup = true;
                    PersonalSetting.BackupFunction(false);
                }
            }

            LogShow.Log_Show("Service Log", "AutoBackup:" + Integer.toString(BackupCount));
        } catch(Exception e) {
            new LogException(e);
        }
    }

    public static Runnable UploadLog = new Runnable() {
        public void run() {
            // The log write runs on its own thread so file I/O stays off the handler's looper; the
            // chain repeats every 60 s.
            new Thread() {
                public void run() {
                    file_stream.writeText_continue_AppLog();
                }

            }.start();

            handler.postDelayed(this, 60*1000);
        }};

    public static Runnable Close_Sync = new Runnable() {
        public void run() {
            // Ends a silent sync, or a client sync that is still connected, then clears ble_Comm
            // so this runs only once per sync.
            if(GlobalVar.ble_Comm.equals("Only_Silent")||(GlobalVar.ble_Comm.equals("Client_Sync")&&!GlobalVar.BLE_DisConnected)) {
                Disconnect_Sync();
                GlobalVar.ble_Comm="";
            }
        }};

    private void Connect_Sync()
    {
        String De_Str="";

        // Uses the first lock whose AdminSync entry is 1; AdminSync and DID_Str are read as
        // parallel lists indexed alike.
        for(int i =0 ; i < MyApp.LockMac.AdminSync.size(); i++){
            if(MyApp.LockMac.AdminSync.get(i)==1){
                De_Str=MyApp.LockMac.DID_Str.get(i);
                break;
            }
        }
        if(!De_Str.equals(""))
        {
            // Starts only when BLE is free, disconnected and the previous session is done, so it
            // never interrupts a live connection.
            if (!MyApp.BLE_Block && GlobalVar.BLE_DisConnected&&BluetoothLeService.SessionDone) {
                new ClearGlobal_Var();
                GlobalVar.ManualLock = true;

                if (Build.VERSION.SDK_INT >= 21)
                    new AutoScan_21(true, De_Str, "Only_Silent");
                else
                    new AutoScan(true, De_Str, "Only_Silent");
                // Gives the silent sync 15 s before Close_Sync tears it down.
                handler.postDelayed(Close_Sync, 15 * 1000);
            }
        }
    }

    private static void Disconnect_Sync()
    {
        PureControl.getInstance(MyApp.mContext).AllClear("Background");
    }

    private Runnable RefreshUI = new Runnable() {
        public void run() {
            // Reposts before the checks, so the early return during an update still keeps the
            // one-second chain alive.
            handler.postDelayed(this, 1000);
            if(QuaretorMain_1.UnderUpdate){
                file_stream.writeText_continue("Info1","Thread_2.txt","UnderUpdate: "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                return;
            }

            // Skips the refresh unless more than 1000 ms have passed since the last one.
            if(System.currentTimeMillis()-getUI_NowTime > 1000) {
                getUI_NowTime = System.currentTimeMillis();
                file_stream.writeText_continue("Info1","Thread_2.txt","UpdateUI(): "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                UpdateUI();
            }
        }};

    private void UpdateUI()
    {
        // Refreshes only when logged in, refresh is not blocked, lock data is loaded and the
        // current page is "HomeLock".
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1") || MyApp.block_freshUI) {
            return;
        }
        else {
            if (MyApp.LockMac.DID_Str == null) {
                return;
            }

            if(MyApp.ListPage == null)
            {
                return;
            }else if(!MyApp.ListPage.equals("HomeLock")){
                return;
            }

            // The first lock with UpdateStatus 1 clears the flags of every lock and triggers one
            // page refresh, so several changed locks cause a single refresh.
            for (int i=0;i<MyApp.LockMac.DID_Str.size();i++) {
                if (MyApp.LockMac.UpdateStatus.get(i) == 1) {
                    for (int j = 0; j < MyApp.LockMac.UpdateStatus.size(); j++)
                        MyApp.LockMac.UpdateStatus.set(j, 0);

                    file_stream.writeText_continue("Info1","Thread_2.txt","UI_Refresh: "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                    QuaretorMain_1.StatusPage = "Refresh";
                    QuaretorMain_1.SetStatus(true);
                    return;
                }
            }
        }
    }

    private Runnable RefreshUI_Continue = new Runnable() {
        public void run() {

            b_OneLockModel.Show_ContinueLink();
            handler.postDelayed(this, 1000);
        }};

    private Runnable Background_Sync = new Runnable() {
        public void run() {
            // Skips the sync while ble_Comm contains "FW".
            if(!GlobalVar.ble_Comm.contains("FW"))
                Connect_Sync();

            handler.postDelayed(this,20*1000);
        }};

    private Runnable Check_AppVersion = new Runnable() {
        public void run() {
            // Queues the check request on a background thread; postDelayed still schedules the
            // next check on the handler's looper 24 h later.
            new Thread() {
                public void run() {
                    Request_CheckApp mRequest = new Request_CheckApp("Log_Service");
                    PendingRequestMaker.singleton(Log_Service.this.getApplicationContext()).put(mRequest);
                    new GetAgent();

                    Context context=mContext;
                    VisibleEventKeeper.singleton(context).deleteSpecificOperation_AllCondition();
                    handler.postDelayed(Check_AppVersion, CheckVersion);
                }
            }.start();
        }

    };

    /**
     * Reads tbLog_<De_ID> newest LogSN first and builds one comma-separated line per row:
     * formatted time from column 1, event text from column 3, operator name for column 2 and the
     * raw string from column 8. Returns what Internal_write_file returns for the text saved under
     * "Logs".
     */
    public String WriteLogFile(String keyfilename,String De_ID, Context mContext)
    {
        boolean OldLock=new ParamConvert(MyApp.mContext).IsCodeLock(De_ID);
        int pos=new ParamConvert(MyApp.mContext).getIndexByDID(De_ID);
        // pos comes from the DID lookup and indexes netcode_schedule directly.
        String netcode_schedule=MyApp.getParam.netcode_schedule.get(pos);
        Cursor cursor =Infos.singleton().W_db_Open("Run","select * from tbLog_" + De_ID + " order by LogSN DESC ",null,MyApp.mContext,true,null,""); //lock table (tbLog_)
        int Count=cursor.getColumnCount();
        cursor.moveToFirst();
        String WriteStr="";
        for(int i=0;i<cursor.getCount();i++)
        {
            StringBuffer sb=new StringBuffer();
            if(i==0)
                sb.append("\n");
            for (int j = 0; j < Count; j++) {
                switch(cursor.getType(j)){
                    // A null, float or blob column hits continue, which also skips the time and
                    // event appends after the switch for that column.
                    case Cursor.FIELD_TYPE_NULL:
                        continue;
                    case Cursor.FIELD_TYPE_STRING:
                        if(j==2)//Log Admin
                        {
                            // Column 6 holds the FID. The empty-statement branch below leaves name
                            // as "" when the FID is null or empty, and NoNameLog receives column 3
                            // as a byte.
                            String fid = cursor.getString(6);
                            String name="";
                            if(fid==null || fid.equals("") );
                            else
                                name= Infos.singleton().getUserNameByFID(fid);


                            sb.append(NewShowUI.NoNameLog((byte) cursor.getInt(3),name)+",");
                        }
                        else if (j==8)
                            sb.append(cursor.getString(j));
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:

                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        continue;
                    case Cursor.FIELD_TYPE_BLOB:
                        continue;
                }
                // Reached only for string and integer columns: a string or integer column 1 adds
                // the formatted time, and column 3 adds the event text.
                if(j==1)
                    sb.append(MyApp.mSDF.format(new Date(cursor.getLong(1))) + ",");
                else if(j==3)
                    sb.append(NewShowUI.PrintEvent(cursor.getInt(j),OldLock,netcode_schedule,mContext)+",");
            }
            // Rows whose event code prints as an empty string are left out, and the leading
            // newline added for row 0 goes with them.
            if(!NewShowUI.PrintEvent(cursor.getInt(3),OldLock,netcode_schedule,mContext).equals("")) {
                WriteStr += sb.append("\n").toString();
            }

            cursor.moveToNext();
        }

        String str=Internal_file_stream.Internal_write_file(WriteStr,"Logs",keyfilename,MyApp.mContext);
        cursor.close();

        return str;
    }

    /**
     * For each row with Adjust_Flag '1', a newer time moves it to newSN and keeps the flag, and an
     * older one clears the flag. With OldestSysTime 1000, a row at 1500 gets LogSN newSN, while a
     * row at 800 or 1000 gets Adjust_Flag '0'.
     */
    public static void MoveOTA_SN(String Table,int newSN,long OldestSysTime,Context mContext)
    {
        Cursor cursor =Infos.singleton().W_db_Open("Run","select * from "+Table+" where Adjust_Flag='1'",null,mContext,true,null,"");
        if (cursor.getCount()>0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                int LogSN=cursor.getInt(7);
                long SysTime=cursor.getLong(1);

                ContentValues cv = new ContentValues();

                if(SysTime>OldestSysTime)
                    cv.put("LogSN", newSN);
                else
                    cv.put("Adjust_Flag", "0");

                // The update matches on the row's old LogSN (column 7), its time as EventTime and
                // the '1' flag.
                Infos.singleton().W_db_Open("Update","LogSN="+LogSN+" and EventTime= "+SysTime+" and Adjust_Flag='1"+"'",null,mContext,false,cv,Table);

                cursor.moveToNext();
            }
        }
        cursor.close();
    }
}
