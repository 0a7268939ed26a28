/*
 * Application subclass that, at process start, records the app context, NFC adapter and version
 * name, schedules three alarms, and loads locks and gateways from the local database into static
 * parallel-list caches. Its many static fields serve as process-wide shared state and as
 * intent-extra keys for other screens. getLock must run before ResetData_GPS, because
 * ResetData_GPS writes into LockMac at the index of each changed device's DID. Push registration
 * runs on its own thread, so onCreate returns before it finishes. The static database helpers all
 * rely on mContext having been set in onCreate.
 */
package com.melrato.ble.quaretor;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.widget.EditText;

import quaretor.server.time_zone.time_zone_scan;
import quaretor.server.xml.parameter_HardCode;
import quaretor.wifi.comm.ParamList;

import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.api.SigningApi;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateAccount;
import com.melrato.keybutler.ota.receiver.AlarmReceiver;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.ui.NotificationSender;

import general.ssl.nfc.Scramble_Fun;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import nfc.api.GlobalVar;
import nfc.api.general_fun.CrashHandler;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

public class MyApp extends Application {
    /**
     * Application context assigned in onCreate; getLock, getGateway, ResetData_GPS,
     * CloudCentricCheck and AssignSIMNO all read it, so calling them before onCreate passes a null
     * context.
     */
    public static  Context mContext;

    public static String State_ReStart="";
    public static String Sync_Restart="";
    public static byte []nowYearDST;
    public static String PIN_IPA ="";
    public static String ClosePage="";
    public static String NowPage="";
    public static String StartPairing="";
    public static final  String ChangeForm="ChangeForm";
    public static String NowState="";
    /**
     * Lock cache rebuilt by getLock: each list it fills gets one entry per tbDeviceList row, so
     * index N in every such list refers to the same device, and ResetData_GPS finds that index
     * with DID_Str.indexOf.
     */
    public static UserInfoWrapper.nowLock LockMac;
    /**
     * Gateway cache rebuilt by getGateway with parallel lists; rows without a DID are skipped, so
     * indexes count kept rows, not database rows.
     */
    public static   UserInfoWrapper.nowGateway getGatewayList;
    /**
     * Several input-mode key constants in this class hold the same text "input_mode", so they all
     * name one intent extra and differ only in which screen reads it.
     */
    public static  final String User_INPUT_MODE = "input_mode";
    public static  final int User_MODE_EDIT_USER = 0;
    public static  final int User_MODE_EDIT_LOCK = 1;
    public static  final int Guest_MODE_EDIT_LOCK = 1;




    public static   String mDeviceAddress;
   public static EditText pairing_din;
   public static EditText pairing_nm;
    public static String register_email="";
    public static String register_nm="";
    public static   final String Guest_INPUT_MODE   = "input_mode";
    public static  final String LogList_INPUT_MODE = "input_mode";
    public static  final int LogList_MODE_VIEW_LOG = 0;
    public static  final int LogList_MODE_VIEW_LOG_USER = 1;
    public static   final String OnlyList_INPUT_MODE = "input_mode";
    public static  final String OnlyText_INPUT_MODE = "input_mode";
    public static  final int OnlyText_MODE_ADD_LOCK_PAIRING = 1;
    public static  final int OnlyText_MODE_LEGAL_INFO = 2;
    public static  final int OnlyText_MODE_ABOUT_MELRATO=3 ;
    public static  final int OnlyText_MODE_FW_UPDATE = 4;
    public static  final int OnlyList_MODE_USER_LIST = 1;
    public static  final int OnlyList_MODE_LOCK_LIST = 2;
    public static   final int OnlyList_MODE_EDIT_LOCK_LIST = 3;
    public static  final int OnlyList_MODE_VIEW_LOGS = 4;
    public static   final int OnlyList_MODE_FW_Update = 5;
    public static  final int OnlyList_MODE_P2P = 6;
    public static  final int OnlyList_MODE_OTA_Lock = 7;
    public static  final int OnlyList_MODE_GET_MAIL = 8;
    public static  final int OnlyList_MODE_ClaimLock = 9;
    public static  final int OnlyList_Register= 10;
    public static  final int OnlyList_IPA_Fob=11;
    public static  final int OnlyList_IPA_Password=12;
    public static  final int OnlyList_NetCode=13;
    public  static  final int OnlyList_VariCode=14;
    public static  final int OnlyList_MODE_ChooseCard =15;
    public static  final int OnlyList_CloneParam =16;
    public static  final int OnlyList_MODE_ChooseSourceLock =17;
    public static  final int OnlyList_MODE_ChooseTargetLock=18;
    public static  final String INPUT_MODE = "input_mode";
    public static  final String INPUT_ITEM_MODE="input_item_mode";
    public static  final String INPUT_ACTION_MODE="input_action_mode";
    public static  final String OUTPUT_RETURN_HOME ="return_home";
    public static  final int ITEM_MODE_LOCK = 1;
    public static  final int ITEM_MODE_KEY = 2;
    public static  final int ACTION_MODE_ENTER = 1;
    public static  final int ACTION_MODE_DELETE = 2;
    public static   final int MODE_EDIT_USER = 0;
    public static   final int MODE_EDIT_LOCK = 1;
    public static boolean TestMode=false;
    public static final int MODE_PAIR_SUCCESS=0;
    /**
     * Set in onCreate; getInstance returns null until then.
     */
    private static MyApp sInstance;
    public static ArrayList<String> ShowRemoteUI = new ArrayList<String>();
    public static   String ModelSelect="";
    public static boolean InP2P=false;
    public final static  String Wifi_Param="Wifi_Param";
    public final static  String Command_OTA_IPA="Command_OTA_IPA ";
    public final static  String FW_Version="getFW";
    public final static  String FW_Desc="FW_Desc";
    public static boolean ShowGW_FW_Done=false;
    public final static   String ListFileter="com.android.list_filter";
    public final static   String FragActivity="com.android.FragActivity";
    public final static   String IPA_1st="com.android.IPA_1st";
    public final static   String tabPageFileter="com.android.tabPage";
    public final static   String RECI_COAST="com.android.http";
    public static      final int RESULT_RESULT_HOME_HANDLE = 110;
    public static   boolean IsTableWork_Var=false;
    public static   boolean IsAppRun=false;
    public static   boolean IsFront=false;
    public static     NfcAdapter mAdapter;
    public static     Intent intent_gps;
    public static  ParamList.Param_List getParam=new ParamList.Param_List();
    public static  ParamList.Gateway_List getGW_Xml=new ParamList.Gateway_List();
    public static  boolean SupportBLE=true;
    public static  boolean UnderBackup=false;
    public static  boolean UnderBackup_Manual=false;
    public  static boolean UnderBackup_Try=false;
    public  static boolean IsAutoScan=false;
    public  static int position_index=0;
    public  static  int  Wait_Time=30000;
    public static String versionName="";
    public final static  String ChooseClient_Email_MODE="email_mode";
    public final static  String LoginInfo_TYPE="LoginInfo_TYPE";
    public final static  String PureUpdateUI="PureUpdateUI";
    public final static  String Model_Mfg="Model_Mfg";
    public final static  String FormType="form_type";
    public static  boolean BLE_Block=false;
    public static  String MyModel="";
    public static  boolean GetCardID=false;
    /**
     * Start empty and are filled only by ResetData_GPS: the Touch list from getAllAutoLock("1")
     * and the GPS list from getAllAutoLock("0"), the same codes getLock stores in Autounlock_Flag.
     */
    public static  String []  getAllAutoLock_Touch=new String[0];
    public static  String []  getAllAutoLock_GPS=new String[0];
    /**
     * Shared formatter instances; SimpleDateFormat keeps mutable state, so two threads must not
     * format or parse with the same instance at the same time.
     */
    public static  SimpleDateFormat mSDF_PureDate = new SimpleDateFormat("yyyy-MM-dd");
    public static  SimpleDateFormat mSDF         = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static  SimpleDateFormat mSDF_min         = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public static  SimpleDateFormat mSDF_NoYear         = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    /**
     * Created during class initialisation with the no-argument constructor, so both handlers post
     * to the looper of the thread that loads MyApp, which for the Application class is the main
     * thread.
     */
    public static  Handler          handler              = new Handler();
    public static  Handler   handler_event_UI              = new Handler();
    /**
     * Set by InitialVar_Assign to the stored RSSI negated, e.g. a stored 70 becomes -70; stays 0
     * when the login flag is not "1".
     */
    public  static  int SetRssiValue=0;
    /**
     * Starting value written into LockMac.TimeCount for each lock that getLock loads.
     */
    public static  int wait_scan_count=8;
    public static    boolean block_freshUI=false;
    public static  boolean mScanning = true;
    public static  String temp_variable="";
    public static   String ListPage="";
    public static int  tempRssi_Set=0;
    public static  boolean IsLogin_Var=false;
    public static   String simNum="";
    public static   final  String Brief_Hide="BriefingHideHead";
    public static   final  String Mode_AccessRight="Access_Mode";
    public static   final  String AR_Data="4byte_AR_Data";
    public static   final  String AR_Position="4byte_AR_Position";
    public static   final  String AR_Type="AR_Type";
    public static   final  String MessageActivity_Account="Account";
    public  final static  String MessageActivity_DID="DID";
    public final static  String MessageActivity_ProtocolVer="ProtocolVer";
    public final static  String MessageActivity_ClientNM="ClientNM";
    public final static  String MessageActivity_ClientVer="ClientVer";
    public final static  String MessageActivity_AccessRight="AccessRight";
    public final static  String MessageActivity_FID_Str="FID_Str";
    public final static  String MessageActivity_SessionKey="SeesionKey";
    public final static  String MessageActivity_PublicKey="PublicKey";
    public final static  String MessageActivity_CommSN="CommSN";
    public final static  String MessageActivity_CredentialStr="CredentialStr";
    public final static  String MessageActivity_CredentialData="CredentialData";
    public final static  String MessageActivity_UnCredentialData="UnCredentialData";
    public static    boolean WriteDebug=false;
    public static   final String CloneTarget_DID="Target_DID_Str";
    public static   final String CloneSource_DID="Source_DID_Str";
    public  final static  int ACCESS_RIGHT_UPDATE=1;
    public  final static  int ACCESS_RIGHT_IPA=2;
    public  final static  int ACCESS_RIGHT_P2P=3;
    public  final static  int ACCESS_RIGHT_OTA_Add=4;
    public  final static  String ACCESS_MODE="access_mode";
    public static   final  String CoreDB_PassRegister="PassRegister";
    //____________________temp set___________________
    public static    boolean temp_leash=false;
    public static    int temp_leash_varicode_limit=0;
    public static    int temp_leash_OTA_limit=3;
    public static    boolean OneLock_Model=false;
    public static    boolean fromIPA_Page=false;
    public static    boolean Koffee_Test=false;
    public static    boolean CloudAddClient=false;
    public static    String BLE_State="";
    public static    ArrayList<String> LowBatteryDID_Str=new ArrayList<>();



    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any loading below, since the static loaders pass mContext to the
        // database layer.
        mContext=getApplicationContext();
        // getDefaultAdapter returns null on devices without NFC, so mAdapter can stay null for the
        // life of the process.
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        sInstance = this;
        CrashHandler.getInstance().init(this);
        scheduleForAlarms();
        IsAppRun=true;
        new Config();
        // Must precede ResetData_GPS, which looks each changed device up in LockMac by DID.
        getLock();      //   讀取所有的鎖資料
        ResetData_GPS();
        getGateway();
        parameter_HardCode.WriteHardCode();
        InitialVar_Assign();
        time_zone_scan   mtime_zone_scan=new time_zone_scan();
        nowYearDST= mtime_zone_scan.ThisYearDST("");        //用來判斷是否要DST修正的變數
        // Starts a background thread and returns at once, so the push ID may not be stored yet
        // when onCreate ends.
        GCM_Update();
        // From API 29 the image path is put under the Downloads directory name and replace_path
        // holds that name; on older versions only replace_path is set, to empty, and imagePhth
        // keeps its GlobalVar value.
        if(Build.VERSION.SDK_INT>=29){
            GlobalVar.imagePhth="/"+ Environment.DIRECTORY_DOWNLOADS+"/QuareTor/";
            GlobalVar.replace_path=Environment.DIRECTORY_DOWNLOADS;
        }
        else{
            GlobalVar.replace_path="";
        }

        try {
            // On NameNotFoundException the exception is logged and versionName stays empty.
            versionName=getPackageManager().getPackageInfo(getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            new LogException(e,"MyApp.onCreate()");
        }
        // Notification channels exist only from API 26, so channel creation is skipped on older
        // versions.
        if(Build.VERSION.SDK_INT>=26){
            NotificationSender.create_channel();
        }
    }



    public static MyApp getInstance(){
        return sInstance;
    }


    /**
     * Copies the stored RSSI into SetRssiValue, negated, but only when the stored login flag is
     * "1"; otherwise SetRssiValue keeps its earlier value.
     */
    private void InitialVar_Assign(){
        Infos Info=Infos.singleton(mContext);
        String LoginStr=Info.getLogin();
        if (LoginStr.equals("1")) { //Login Y
            SetRssiValue=Infos.singleton().getRSSI()*-1;
        }
    }

    /**
     * Rewrites every lock whose IsGPS_Unlock is "4" or "5" to "3", both in tbDeviceList and in
     * LockMac.GPS_Unlock_SetDB at the matching index, then reloads the two auto-unlock lists and
     * clears the BLE connection globals. When tbDeviceList does not exist nothing happens,
     * including the global reset.
     */
    public static  void ResetData_GPS(){
        if(Infos.singleton().IsTableWork("tbDeviceList")){
            Cursor c=Infos.singleton().W_db_Open("Run", "select IsGPS_Unlock, DID_Str from tbDeviceList where IsGPS_Unlock= ? or IsGPS_Unlock= ? ",
                    new String[]{"5","4"}, mContext, true, null, "");
            c.moveToFirst();
            // Loops by count; the moveToNext at the bottom advances the cursor once per pass, and
            // an empty result skips the body entirely.
            for (int N = 0; N < c.getCount(); N++) {
                if(c.getString(0)!=null){
                    String getIsGPS_Unlock=c.getString(0);
                    if(getIsGPS_Unlock!=null){
                            // Rows from this query hold "4" or "5", which pass this test, so each
                            // row with a non-null value is rewritten to "3".
                            if(getIsGPS_Unlock.equals("")|| !(getIsGPS_Unlock.equals("3")) ){
                                String DID_Str=c.getString(1);
                                ContentValues DevCbv = new ContentValues();
                                DevCbv.put("IsGPS_Unlock", "3");
                                Infos.singleton().W_db_Open("Update", "DID_Str= ? ", new String[]{DID_Str}, mContext, false, DevCbv, "tbDeviceList");
                                // Expects the DID to be in LockMac, which getLock filled; indexOf
                                // gives -1 for a DID that is not there, and set then throws.
                                int getSize_index=LockMac.DID_Str.indexOf(DID_Str);
                                LockMac.GPS_Unlock_SetDB.set(getSize_index,"3");
                            }
                    }
                }
                c.moveToNext();
            }
            c.close();
            getAllAutoLock_Touch=Infos.singleton().getAllAutoLock("1");
            getAllAutoLock_GPS=Infos.singleton().getAllAutoLock("0");
            GlobalVar.BLE_DisConnected = true;
            GlobalVar.OpenLock_DID="";
            GlobalVar.ble_Comm="";
            GlobalVar.ble_Comm_Scan="";
        }
    }

    /**
     * Registers the poller, request and general alarms through AlarmReceiver; called once from
     * onCreate.
     */
    private void scheduleForAlarms() {
        AlarmReceiver.schedulePollerAlarm(this);
        AlarmReceiver.scheduleRequestAlarm(this);
        AlarmReceiver.scheduleGeneralAlarm(this);
    }




    /**
     * Discards the old LockMac and rebuilds it, appending one value to each list it fills per row
     * so the lists stay aligned by index. Several lists get fixed defaults: TYPE "2", TimeCount
     * wait_scan_count, and zeros or empty strings for status fields. An exception is logged, and
     * LockMac keeps the rows added before it.
     */
    public static void   getLock(){
        try {
            CoreDB.Null_dataA_temp();
            LockMac=new UserInfoWrapper.nowLock();
            Cursor c = Infos.singleton().W_db_Open("Run", "SELECT MACID, DID_Str, OriginalMACID, SN_Str, DeviceNM FROM tbDeviceList  ", null, mContext, true, null, "");
            c.moveToFirst();
            for (int N = 0; N < c.getCount(); N++) {
                String doc_id = c.getString(1);
                LockMac.DID_Str.add(doc_id);
                String Macid=c.getString(0);    //macid

                LockMac.MAC_Addr.add(Macid);
                String SnStr=c.getString(3);
                // An SN of "0000" or "00" sets AdminSync to 2; any other SN, or null, gives 0.
                if(SnStr!=null) {
                    if (SnStr.equals("0000") || SnStr.equals("00")) {
                        LockMac.AdminSync.add(2);
                    } else {
                        LockMac.AdminSync.add(0);
                    }
                }
                else{
                    LockMac.AdminSync.add(0);
                }
                String OriMac_Addr=c.getString(2);
                // A null original MAC is stored as "", keeping this list the same length as the
                // others.
                if(OriMac_Addr!=null)
                LockMac.OriginalMAC_Addr.add(OriMac_Addr);
                else
                    LockMac.OriginalMAC_Addr.add("");


                String Type="2";
                LockMac.TYPE.add(Type);//type

                String default_timecount="";

                LockMac.GatewayLockStatus.add(default_timecount);
                LockMac.TimeCount.add(wait_scan_count);
                LockMac.UpdateStatus.add(0);
                LockMac.GPS_Unlock.add(0);
                LockMac.GPS_Unlock_SetDB.add("");
                LockMac.LastGetTime.add(0);

                // Touch wins: a lock set for both touch and GPS is flagged "1", one set for
                // neither gets "".
                boolean isAuto_Touch=Infos.singleton().getAutounlock_Check(LockMac.DID_Str.get(N),"1");
                boolean isAuto_GPS=Infos.singleton().getAutounlock_Check(LockMac.DID_Str.get(N),"0");

                if(isAuto_Touch==true)
                    LockMac.Autounlock_Flag.add("1");
                else if(isAuto_GPS==true)
                    LockMac.Autounlock_Flag.add("0");
                else
                    LockMac.Autounlock_Flag.add("");
                int getAutounlock_Rssi= Infos.singleton().getTouchConstrain(LockMac.DID_Str.get(N));
                LockMac.Autounlock_Rssi_Distance.add(getAutounlock_Rssi);
                String LockNM=c.getString(4);
                if(LockNM!=null){
                    LockMac.LockNM.add(LockNM);
                }
                else{
                    LockMac.LockNM.add("");
                }
                c.moveToNext();
            }
            c.close();

        }catch (Exception ex){
            new LogException(ex,"getLock()");
        }
    }
    /**
     * Rebuilds getGatewayList from tbGatewayList, keeping only rows whose DID_Str is non-null and
     * non-empty; for each kept row it appends ID, DID, MAC and miss count at the same index.
     * Exceptions are logged, leaving the rows added so far.
     */
    public static void   getGateway(){
        try {

            getGatewayList=new UserInfoWrapper.nowGateway();
            Cursor c = Infos.singleton().W_db_Open("Run", "SELECT GatewayID, DID_Str, MACID, GatewayMiss, APP_MAC_Key FROM tbGatewayList", null, mContext, true, null, "");
            c.moveToFirst();
            for (int N = 0; N < c.getCount(); N++) {
                if(c.getString(1)!=null&&!(c.getString(1).equals(""))){
                    String GatewayId=c.getString(0);
                    getGatewayList.GatewayID.add(GatewayId);
                    String doc_id = c.getString(1);
                    getGatewayList.DID_Str.add(doc_id);
                    String Macid=c.getString(2);
                    getGatewayList.MAC_Addr.add(Macid);     //mac
                    int getGatewayMiss=c.getInt(3);
                    getGatewayList.GatewayMiss.add(getGatewayMiss);
                }
                c.moveToNext();
            }
            c.close();
        }catch (Exception ex){new LogException(ex,"getGateway()");}
    }

    /**
     * Writes a trace line to Cloud.txt on every call; when logged in, updates tbParam with no
     * condition, setting CloudCentric to "0" and then "1" so the stored value ends as "1", and
     * writes a second trace line.
     */
    public static void CloudCentricCheck(){
        file_stream.writeText_continue("Info1", "Cloud.txt", "CloudCheck "+"\n",true);
        Infos Info=Infos.singleton(mContext);
        String LoginStr=Info.getLogin();
        if(LoginStr.equals("1"))
        {
            ContentValues spinfo_cv = new ContentValues();
            spinfo_cv.put("CloudCentric","0");
            Infos.singleton().W_db_Open("Update", "", null, mContext, false, spinfo_cv, "tbParam");
            ContentValues spinfo_cv1 = new ContentValues();
            spinfo_cv1.put("CloudCentric","1");
            Infos.singleton().W_db_Open("Update", "", null, mContext, false, spinfo_cv1, "tbParam");

            file_stream.writeText_continue("Info1", "Cloud.txt", "CloudCheck Update"+"\n",true);
        }
    }



    /**
     * Reads the device's Settings.Secure ANDROID_ID and returns it as transformed by
     * Scramble_Fun.Scramble_SIM.
     */
    public static String AssignSIMNO(){
        String getANDROID_ID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return Scramble_Fun.Scramble_SIM(getANDROID_ID);
    }


    /**
     * Does its database and network work on a new thread and returns true at once, without waiting
     * or reporting the outcome. When logged in, the thread gets a push registration result, stores
     * its ID as gcmID in tbParam, adding JPUSH "1" when the result is Result.JPUSH, and queues a
     * Request_UpdateAccount carrying that ID.
     */
    private static boolean GCM_Update(){
        Thread GCM_Update_Thread=
                new Thread() {
            @Override
            public void run(){
                Infos Info=Infos.singleton(mContext);
                String LoginStr=Info.getLogin();
                if (LoginStr.equals("1")) {  //Login Y
                    Infos info=Infos.singleton();
                    info.getGcmRegistrationId();
                    info.get_GCMID();
                    ContentValues spinfo_cv = new ContentValues();
                    ResultWithData resultData;
                    resultData = SigningApi.getGcmRegistrationId(mContext);
                    // For any other result JPUSH is left out of the update, so its stored value is
                    // not changed.
                    if (resultData.result == Result.JPUSH) {
                        spinfo_cv.put("JPUSH", "1");
                    }
                    String get_gcmID=(String) resultData.data;
                    spinfo_cv.put("gcmID",get_gcmID);
                    Infos.singleton().W_db_Open("Update", "", null, mContext, false, spinfo_cv, "tbParam");
                    Request_UpdateAccount mRequest_updateAcct = new Request_UpdateAccount(mContext, get_gcmID);
                    // Queued through PendingRequestMaker rather than sent here, so delivery timing
                    // is up to that queue.
                    PendingRequestMaker.singleton(mContext).put(mRequest_updateAcct);

                }
            }

        };
        GCM_Update_Thread.start();
        return true;
    }



}
