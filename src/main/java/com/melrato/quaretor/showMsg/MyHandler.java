/*
 * Shows status dialogs for lock sync, unlock, firmware update, Wi-Fi and gateway pairing, and
 * account flows. All of them go through one static a_CustomDialog, which each path either reuses
 * or replaces. Callers get the shared handler from a getInstance overload, which can also store a
 * download percentage or a title and text. They then send numbered messages, and handleMessage
 * either rewrites the dialog or hands off to controller and form classes; it ignores messages
 * while MyApp.IsFront is false. Many branches read and write GlobalVar fields such as ble_Comm,
 * OpenLock_DID and the BLE_UpdateData log counters, so the current mode string decides whether a
 * message shows anything. Closing is timed: CloseMsg posts a dismissal three seconds later,
 * KeepMsg holds it off through MsgOK_Show, and CloseMsgAnyWay cancels the pending close and
 * dismisses at once.
 */
package com.melrato.quaretor.showMsg;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import quaretor.param.GetParam;
import quaretor.server.backup.db_store;
import quaretor.server.backup.update.Test_upload_Update;
import quaretor.server.xml.ParamConvert;
import quaretor.wifi.gateway.Gateway_Activity;

import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.backup.OTABackupManager;
import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.FW_UpdateForm;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.PersonalSetting;
import com.melrato.ble.quaretor.R;
import com.melrato.change.form.Change_Form;
import com.melrato.keybutler.ota.controller.RegisterInfoController_1;
import com.melrato.keybutler.ota.controller.RegisterValidateController_1;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_CheckApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.text.NumberFormat;

import nfc.api.GlobalVar;
import nfc.api.NewShowUI;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.file_stream;

import ralroRio.nfc.AppSetupActivity;

/**
 * Every field a dialog path needs is static, so any instance, including one built directly through
 * the public constructor, shares the same dialog, context and lock identifier; the instance field
 * only decides which object getInstance hands out.
 */
public class MyHandler extends Handler {

    /**
     * Context used to build dialogs and read strings; each constructor call overwrites it, so the
     * most recently created handler sets it for all.
     */
    private static Context mContext;
    /**
     * Set by getInstance(int, Context) and passed on by messages 91 and 92; it keeps its last
     * value until the next such call.
     */
    private static int download_percent;
    /**
     * The single dialog every path writes to. Branches that find it null create a new one; ShowMsg
     * and the constructor dismiss the old one before replacing it, and the closing paths set it
     * back to null.
     */
    private static a_CustomDialog dlg;
    /**
     * Identifier of the lock the dialog is about. When non-empty, ShowMsg takes its first four
     * characters to pick an icon and looks up the lock name for the title. Several close paths and
     * messages 23, 39 and 83 reset it.
     */
    private static String DID_Str = "";
    private static String MAC_addr = "";
    private static String LockNM = "";
    /**
     * Message 3 sets ShowWifi when an unpaired lock reports Wi-Fi support, and the flag keeps
     * message 4 from dismissing the dialog. HasRunWifi makes message 3 schedule the progress-bar
     * hiding only once per ShowMsg call.
     */
    private static boolean ShowWifi = false, HasRunWifi = false, ShowGateway = false;
    private static MyHandler instance;
    public String AssignLockNM = "";
    public String GatewayNM = "";
    /**
     * Title and text stored by getInstance(String, String, Context) for messages 85 and 98 to
     * show.
     */
    private static String msg_cont = "", msg_title = "";
    /**
     * Gate for the timed close: SubCloseMsg dismisses only while this is true, and message 2 also
     * checks it when there are few logs. CloseMsg sets it; KeepMsg clears it for its wait plus
     * three more seconds.
     */
    private static boolean MsgOK_Show = true;

    /**
     * Dismisses the firmware-update form's dialog before returning the handler. On first use it
     * builds the handler from the stored static context, dialog, address and identifier; later
     * calls do not apply those values again.
     */
    public static MyHandler getInstance() {
        // 關閉韌體更新視窗
        if(FW_UpdateForm.dlg_FW != null)
            FW_UpdateForm.dlg_FW.dismiss();
        if (instance == null) {
            instance = new MyHandler(mContext, dlg, MAC_addr, DID_Str);
        }

        return instance;
    }
    /**
     * With NewMode true, clears the stored address and lock identifier, so the next ShowMsg has no
     * lock icon or lock title. The clearing applies even when the handler already exists.
     */
    public static MyHandler getInstance(boolean NewMode) {
        if (NewMode){
            MAC_addr = "";
            DID_Str = "";
        }
        if (instance == null) {
            instance = new MyHandler(mContext, dlg, MAC_addr, DID_Str);
        }

        return instance;
    }
    /**
     * The given context only takes effect when this call creates the handler; otherwise the stored
     * mContext stays as it was.
     */
    public static MyHandler getInstance(Context context) {
        if (instance == null) {
            instance = new MyHandler(context, dlg, MAC_addr, DID_Str);
        }
        return instance;
    }

    // For RegisterInfoController_1 的更新 Percentage
    public static MyHandler getInstance(int percentage, Context context) {
        if (instance == null) {
            instance = new MyHandler(context, dlg, MAC_addr, DID_Str);
        }
        // Stored even when the handler already exists, so a following message 91 or 92 reports
        // this value; e.g. getInstance(40, ctx) followed by message 92 passes 40 to
        // RegisterInfoController_1.
        download_percent = percentage;
        return instance;
    }


    /**
     * Stores the title and text that messages 85 and 98 show. Call it before sending either
     * message, or they show whatever was stored last.
     */
    public static MyHandler getInstance(String title, String content, Context context) {
        if (instance == null) {
            instance = new MyHandler(context, dlg, MAC_addr, DID_Str);
        }
        msg_title = title;
        msg_cont =content;
        return instance;
    }

    /**
     * Overwrites the shared context, address and identifier, and dismisses the held dialog before
     * taking the given one. Creating a second handler therefore changes the state the first one
     * reads.
     */
    public MyHandler(Context context, a_CustomDialog dialog, String mac_addr, String did_str) {
        mContext = context;
        MAC_addr = mac_addr;
        DID_Str = did_str;
        if(dlg != null)
            dlg.dismiss();
        dlg = dialog;
    }

    /**
     * Replaces any shown dialog with a fresh one carrying the given title, text and progress-bar
     * state, then wires its negative button to abort the current lock operation. When a lock
     * identifier is stored, the lock name from Infos replaces the given title, and a model icon is
     * set if one exists.
     */
    public static void ShowMsg(String title, String msg, String NegButton, boolean show_Progress,Context context ) {

        if(dlg!= null){
            dlg.dismiss();
        }
        dlg = new a_CustomDialog(context);
        dlg.show();
        dlg.setTitleText(title);
        dlg.setMessageText(msg);
        dlg.setProgressBar(show_Progress);
        // Each new dialog lets message 3 schedule its progress-bar hiding again.
        HasRunWifi = false;
        int UserButton;
        if(!DID_Str.equals("")) {
            // Builds the drawable name from the first four characters of the identifier, so an
            // identifier shorter than four characters throws StringIndexOutOfBoundsException here.
            // getIdentifier returns 0 when no such drawable exists, which leaves the icon unset.
            String IconNM = "icon_admin_lock_" + DID_Str.substring(0, 4);
            int iconId = MyApp.mContext.getResources().getIdentifier(IconNM, "drawable", "com.melrato.ble.quaretor");
            if (iconId > 0)
                dlg.setICon(iconId);

            if (!DID_Str.equals("")) {
                LockNM = Infos.singleton(context).getLockNameByDID(DID_Str).trim();
                if (!DID_Str.equals(""))
                    dlg.setTitleText(LockNM);
            }
        }
        // Only text equal to the localized close string gives a Close button; any other text gives
        // Cancel.
        if(NegButton.equals(context.getString(R.string.close)))
            UserButton = R.string.close;
        else
            UserButton = R.string.cancel;

        dlg.setNegativeButton(UserButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once ble_Comm is None, message 2 no longer matches Sync_Only, Unlock or
                // Sync_Only_FW, so it does not finish this operation after the cancel.
                GlobalVar.ble_Comm = "None";        //  強制為None
                final Test_upload_Update UpdateBackup = new Test_upload_Update(MyApp.mContext);
                UpdateBackup.AssginLogout(false);

                GlobalVar.Re_Connecting = "";
                PureControl.goMonitor = false;
                GlobalVar.EverRun = true;
                ShowWifi = false;
                ShowGateway = false;
                MyApp.BLE_Block = false;
                GlobalVar.ManualLock = false;
                PureControl.MsgMonitor = false;
                GlobalVar.GatewayPair = false;
                GlobalVar.ble_Done = true;
                BLE_UpdateData.Total_Log_Qty = 0;

                // A lock cancelled before pairing completed gets IsPairing set to 1 in
                // tbDeviceList, keyed by the stored identifier. This must run before DID_Str is
                // cleared just below.
                if(!DID_Str.equals("") && !Infos.singleton().IsPaired(DID_Str)) {
                    ContentValues values = new ContentValues();
                    values.put("IsPairing", "1");
                    Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{MyHandler.DID_Str}, MyApp.mContext, false, values, "tbDeviceList");
                }
                DID_Str = "";
                // AllClear runs only while the BLE link is not marked disconnected; message 49
                // sets that mark, so a cancel after it skips AllClear.
                if(!GlobalVar.BLE_DisConnected)
                    PureControl.getInstance(MyApp.mContext).AllClear("ShowMsg, cancel");
                if(MyApp.UnderBackup_Manual)
                    MyApp.UnderBackup_Manual = false;

                if (GlobalVar.LoginStatus != null && !GlobalVar.LoginStatus.equals(""))
                    GlobalVar.LoginStatus = "";

                // The dialog is dismissed and released, so the next message builds a new one.
                if (dlg != null)
                    dlg.dismiss();
                dlg = null;
                // Stops the pending connect counter on the scanner handler that applies: the API
                // 21 scanner's on Lollipop and later when that handler exists, otherwise the older
                // scanner's handler if it exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && AutoScan_21.mHandler_CountFW != null)
                    AutoScan_21.mHandler_CountFW.removeCallbacks(PureControl.Connect_Count);
                else if (AutoScan.mHandler_CountFW != null)
                    AutoScan.mHandler_CountFW.removeCallbacks(PureControl.Connect_Count);

            }
        });
    }

    //  關閉視窗
    private static Handler handler_closeUI = new Handler();
    /**
     * Runs three seconds after CloseMsg posts it. It first removes any other pending copies, so
     * several CloseMsg calls close only once. It leaves the dialog open in Wi-Fi sync, add or
     * diagnose mode, in any mode containing a colon, and while MsgOK_Show is false.
     * handler_closeUI is created at class initialization with the no-argument constructor, so it
     * runs on the looper of the thread that first loaded this class.
     */
    private static Runnable SubCloseMsg = new Runnable() {
        @Override
        public void run() {
            handler_closeUI.removeCallbacks(SubCloseMsg);
            LogShow. Log_Show("Auth Check","CloseMsg()");
            if (!GlobalVar.ble_Comm.equals("Sync_Wifi") && !GlobalVar.ble_Comm.contains(":") && !GlobalVar.ble_Comm.equals("AddMode") && !GlobalVar.ble_Comm.contains("Diagnose"))           //  例外 Sync_Wifi 不關閉
                if (dlg != null && MsgOK_Show) {
                    // Clearing the gate here means nothing else closes the dialog this way until
                    // CloseMsg sets the gate again.
                    MsgOK_Show = false;
                    dlg.dismiss();
                    dlg = null;
                }
        }
    };

    /**
     * A null dialog counts as not shown; a dismissed but still held dialog reports its own
     * isShowing(), which is false.
     */
    public static boolean IsShow(){
        if(dlg != null){
            return dlg.isShowing();
        }

        return false;
    }
    /**
     * Schedules the close instead of closing now: it clears the lock identifier, reopens the
     * MsgOK_Show gate and posts SubCloseMsg with a 3000 ms delay. A KeepMsg call within those
     * three seconds clears the gate again and so stops this close.
     */
    public static void CloseMsg() {
        LogShow. Log_Show("Auth Check", "Before CloseMsg()");
        DID_Str = "";
        MsgOK_Show = true;
        handler_closeUI.postDelayed(SubCloseMsg, 3000);
    }

    //  Force to Close dlg
    public static void CloseMsgAnyWay() {
        // Removes any pending timed close first, so it cannot later dismiss a dialog opened after
        // this call.
        handler_closeUI.removeCallbacks(SubCloseMsg);
        LogShow. Log_Show("Auth Check", "CloseMsgAnyWay()");
        DID_Str = "";
        // A held dialog that is not showing stays in dlg and is reused by the next message.
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
            dlg = null;
        }
    }


    //   強制等待時間
    public static void KeepMsg(int time_span) {
        // Holds the dialog open for time_span milliseconds on a background thread. Unless the mode
        // contains Unlock or Sync_Only, it then dismisses the dialog on the main thread and keeps
        // MsgOK_Show false three seconds longer through IntervalMsg; in those modes it reopens the
        // gate at once. Example: KeepMsg(2000) in another mode blocks timed closes for about 5
        // seconds.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Closing the gate first makes any SubCloseMsg that runs during the sleep leave
                // the dialog open.
                MsgOK_Show = false;
                try {
                    Thread.sleep(time_span);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if(!(GlobalVar.ble_Comm.contains("Unlock")
                        || GlobalVar.ble_Comm.contains("Sync_Only") || GlobalVar.ble_Comm.contains("Sync_Only_FW"))) {
                    // The dialog is touched through the main looper because this code runs on the
                    // background thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if(dlg !=null && dlg.isShowing()) {
                                dlg.dismiss();
                                DID_Str = "";
                                dlg = null;
                            }
                        }
                    });
                    // Started right after posting, so its three seconds count from now, not from
                    // when the posted dismissal runs.
                    IntervalMsg();
                }else
                    MsgOK_Show = true;
            }
        }).start();
    }
    /**
     * Reopens the close gate three seconds after the forced dismissal. If the sleep is
     * interrupted, the assignment is skipped and the gate stays closed until CloseMsg or KeepMsg
     * sets it.
     */
    private static void IntervalMsg(){
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    MsgOK_Show = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shows login (24) or logout (25) success in the shared dialog. Other codes show it with the
     * texts it already had. For 24, a Sign_In check request is queued, and closing the dialog
     * continues the login; for 25, closing it goes back to the launcher.
     */
    public void StepMessage(final int Code) {
        // The held dialog is reused, so only its title, text and button are changed here; other
        // dialog state stays as the previous message left it.
        if (dlg == null)
            dlg = new a_CustomDialog(mContext);
        dlg.show();
        dlg.setNegativeButton_On();
        if(Code == 24){
            dlg.setTitleText(mContext.getString(R.string.success));
            dlg.setMessageText(mContext.getString(R.string.login_OK_cont));
            Request_CheckApp requestCA = new Request_CheckApp("Sign_In");
            // The Sign_In request is queued as soon as the dialog is shown, before the user closes
            // it.
            PendingRequestMaker.singleton(MyApp.mContext).put(requestCA);

        }else if(Code == 25){
            dlg.setTitleText(mContext.getString(R.string.success));
            dlg.setMessageText(mContext.getString(R.string.logout_OK_cont));
        }
        dlg.setNegativeButton(R.string.close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses through the static field, so the dialog closed is the one held when
                // the button is pressed.
                MyHandler.dlg.dismiss();
                if(Code == 24){
                    RegisterInfoController_1.LoginOK();
                }else if(Code == 25){
                    // signed out: back to the launcher, as a new task
                    Intent intent = new Intent(MyApp.mContext, AppSetupActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    MyApp.mContext.startActivity(intent);
                }
            }
        });


    }

    /**
     * Shows whether a lock firmware update took. The lock's current version from Infos is compared
     * with the version read from the firmware file under imagePhth, FW and the first four
     * identifier characters; the update counts as done when CompareVersion(file version, current
     * version, false) returns false. A null or empty identifier skips the comparison and shows the
     * failure texts.
     */
    private void FW_Update_Result(String OpenLockDID) {
        boolean FW_Update_Done = false;
        if (OpenLockDID != null && !OpenLockDID.equals("")) {
            String CurFW_ver = Infos.singleton().getFW_Version(OpenLockDID);
            String OrgFW_ver = file_stream.getVersion_File(GlobalVar.imagePhth + "FW/" + OpenLockDID.substring(0, 4), a_API_SetProperty.ModalTypeTable(OpenLockDID, "file"));

            FW_Update_Done = !file_stream.CompareVersion(OrgFW_ver, CurFW_ver, false);
        }
            if (dlg == null)
                dlg = new a_CustomDialog(mContext);
            dlg.show();
            if (FW_Update_Done) {
                dlg.setTitleText(mContext.getString(R.string.LockFW_Done_title));
                dlg.setMessageText(mContext.getString(R.string.LockFW_Done_cont));
            } else {
                dlg.setTitleText(mContext.getString(R.string.LockFW_Fail_title));
                dlg.setMessageText(mContext.getString(R.string.LockFW_Fail_cont));
            }
            // Clearing Sync_GetFW means later messages 2 and 3 no longer route to this method for
            // the same sync, and the monitor flags are cleared in every case.
            GlobalVar.Sync_GetFW = false;
            PureControl.goMonitor = false;
            PureControl.StartMonitor = false;
    }

    /**
     * Hides only the spinner; message 3 posts this 10 seconds after the Wi-Fi step starts, so the
     * dialog stays open without a progress bar.
     */
    private Runnable CloseProgress = new Runnable() {
        @Override
        public void run() {
            if (dlg != null)
                dlg.setProgressBar(false);
        }
    };

    /**
     * Routes each numbered message to a dialog update or to another screen's refresh call.
     * Messages that arrive while MyApp.IsFront is false are dropped, not deferred. Most branches
     * reuse the held dialog, creating one when none is held, and replace its texts in place.
     * Messages 2 and 3 show nothing in silent, client-sync, auto-unlock, Wi-Fi sync, add, diagnose
     * or colon-containing modes.
     */
    @Override
    public void handleMessage(Message msg) {
        // Broadcast to the tab page by messages 2 and 4 after QuaretorMain_1.StatusPage is set.
        Intent intent = new Intent(
                "com.android.tabPage");
        // The broadcast intent is built before this check, but nothing is sent while the app is in
        // the background.
        if(!MyApp.IsFront)
            return;

        switch (msg.what) {
            case 1:
                // Message 1 only appends a line to log_1.txt.
                file_stream.writeText_continue("Info", "log_1.txt", "Msg 1 \n", true);
                break;
            case 2:     //  開門成功
                // In these modes the tab page gets no Unlock_Finish broadcast either, because the
                // break comes first.
                if(GlobalVar.ble_Comm.equals("Only_Silent") || GlobalVar.ble_Comm.equals("Client_Sync") ||
                        GlobalVar.ble_Comm.equals("AutoUnlock") ||
                        GlobalVar.ble_Comm.equals("Sync_Wifi") || GlobalVar.ble_Comm.equals("AddMode") || GlobalVar.ble_Comm.contains(":")
                        || GlobalVar.ble_Comm.contains("Diagnose"))
                    break;

                QuaretorMain_1.StatusPage = "Unlock_Finish";
                mContext.sendBroadcast(intent);

                if(GlobalVar.ble_Comm.equals("Sync_Only") || GlobalVar.ble_Comm.equals("Unlock") || GlobalVar.ble_Comm.equals("AddMode") || GlobalVar.ble_Comm.equals("Sync_Only_FW")) {
                    // Dialog text is updated only for Sync_Only and Sync_Only_FW with a known
                    // lock; plain Unlock gets the broadcast but no text change here.
                    if(!GlobalVar.ble_Comm.equals("AddMode") && !GlobalVar.OpenLock_DID.equals("") && !GlobalVar.ble_Comm.equals("Unlock")) {
                        if (dlg == null )
                            dlg = new a_CustomDialog(mContext);
                        // Only a dialog whose title view already holds text is shown and updated;
                        // a newly created one is left hidden.
                        if(dlg.titleText != null && !dlg.titleText.getText().equals("")) {
                            dlg.show();
                            LogShow.Log_Show("Auth Check", "case 2: Total_Log_Qty: " + Integer.toString(BLE_UpdateData.Total_Log_Qty));

                            // Finishes once the log transfer is done: the lock is paired, or there
                            // are fewer than 8 logs and no KeepMsg hold is active, or at most 8
                            // logs remain. Example: Total_Log_Qty 30 and GetLogQty 25 give 25+8 =
                            // 33 >= 30, so the finish runs; GetLogQty 10 gives 18 < 30, and the
                            // progress shown by message 3 stays.
                            if(Infos.singleton(mContext).IsPaired(GlobalVar.OpenLock_DID) || (BLE_UpdateData.Total_Log_Qty < 8 && MsgOK_Show) || (BLE_UpdateData.GetLogQty+8 >= BLE_UpdateData.Total_Log_Qty)) {
                                if (GlobalVar.Sync_GetFW) {
                                    FW_Update_Result(GlobalVar.OpenLock_DID);
                                } else if (GlobalVar.ble_Comm.equals("Sync_Only")) {
                                    // With a new client name recorded, only the text changes, to
                                    // name that client; otherwise the sync-done title and text are
                                    // shown.
                                    if (GlobalVar.NewClient.equals("")) {
                                        dlg.setTitleText(mContext.getString(R.string.SyncOnly_title));
                                        dlg.setMessageText(mContext.getString(R.string.SyncDone));
                                    } else {
                                        dlg.setMessageText(mContext.getString(R.string.AddNewClient) + " " + GlobalVar.NewClient);
                                    }
                                } else
                                    dlg.setMessageText(mContext.getString(R.string.Tran_access_granted_content_1));

                                LogShow. Log_Show("Auth Check","GlobalVar.NewClient:" + GlobalVar.NewClient);

                                // Clearing the mode and the new-client name before CloseMsg keeps
                                // a later message 2 from repeating this finish for the same
                                // operation.
                                GlobalVar.NewClient = "";
                                GlobalVar.ble_Comm = "";
                                GlobalVar.ble_Comm_Scan = "";
                                LogShow. Log_Show("Auth Check","case 2");
                                CloseMsg();
                            }
                        }
                    }
                }
                break;
            // Message 3 reports sync progress or an error state from GlobalVar.ErrorStatus, and is
            // skipped in the same quiet modes as message 2.
            case 3:
                if(GlobalVar.ble_Comm.equals("Only_Silent") || GlobalVar.ble_Comm.equals("Client_Sync") ||
                        GlobalVar.ble_Comm.equals("AutoUnlock") ||
                        GlobalVar.ble_Comm.equals("Sync_Wifi") || GlobalVar.ble_Comm.equals("AddMode") || GlobalVar.ble_Comm.contains(":")
                        || GlobalVar.ble_Comm.contains("Diagnose"))
                    break;
                try {
                    // StateShowUI_New maps the error status to two string resource ids, and an id
                    // of 0 leaves its text empty. cont1 only decides whether anything is shown;
                    // GetCont1 is the text shown when there are few logs.
                    int[] ShowInt = NewShowUI.StateShowUI_New(GlobalVar.ErrorStatus);
                    String cont1 = "";
                    String GetCont1 = "";
                    if (ShowInt[0] != 0)
                        cont1 = mContext.getString(ShowInt[0]);
                    if (ShowInt[1] != 0)
                        GetCont1 = mContext.getString(ShowInt[1]);
                    if(GlobalVar.ble_Comm.equals("Only_Silent"))
                        break;
                    // Without error text, nothing is shown when there are 6 or fewer logs, or when
                    // every log has already been fetched.
                    if (BLE_UpdateData.Total_Log_Qty <= 6 && cont1.trim().equals(""))
                        break;
                    if (BLE_UpdateData.GetLogQty >= BLE_UpdateData.Total_Log_Qty && cont1.trim().equals(""))
                        break;
                    if (dlg == null )
                        dlg = new a_CustomDialog(mContext);
                    dlg.show();
                    LockNM = Infos.singleton(mContext).getLockNameByDID(DID_Str).trim();
                    LogShow.Log_Show("Auth Check", "case 3: Total_Log_Qty: " + Integer.toString(BLE_UpdateData.Total_Log_Qty) + ", GetLogQty: " + Integer.toString(BLE_UpdateData.GetLogQty));
                    // With 8 or more logs a progress display is used; fewer logs go to the plain
                    // error text in the else branch.
                    if(BLE_UpdateData.Total_Log_Qty >= 8) {
                        String CompleteCont = mContext.getString(R.string.SyncOnly_cont);
                        String CompleteTitle = mContext.getString(R.string.SyncOnly_title);
                        // Treated as complete once at most 8 logs remain. Example: Total_Log_Qty
                        // 40 with GetLogQty 32 gives 40 >= 40 and lands here; GetLogQty 10 gives
                        // 18 < 40 and takes the percentage branch below.
                        if(BLE_UpdateData.GetLogQty+8 >= BLE_UpdateData.Total_Log_Qty) {
                            file_stream.writeText_continue("Info", "ble_write.txt", "GetLogQty>2: " + Integer.toString(BLE_UpdateData.GetLogQty) + "\n", true);
                            file_stream.writeText_continue("Info", "ble_write.txt", "Total_Log_Qty>2: " + Integer.toString(BLE_UpdateData.Total_Log_Qty) + "\n", true);

                            // Index of this lock in the parameter lists; a negative index means
                            // the Wi-Fi check below is false and ShowWifi keeps its value.
                            int index_getParam = new ParamConvert(MyApp.mContext).getIndexByDID(GlobalVar.OpenLock_DID);

                            // Sync_Only_FW is kept so the checks below still see firmware-sync
                            // mode; every other mode is cleared here.
                            if (!GlobalVar.ble_Comm.equals("Sync_Only_FW"))
                                GlobalVar.ble_Comm = "";
                            // An unpaired lock whose IsWifi parameter is 1 moves on to Wi-Fi setup
                            // instead of showing sync done.
                            if(!DID_Str.equals("") && !Infos.singleton().IsPaired(DID_Str) && (index_getParam >= 0 && (MyApp.getParam.IsWifi.get(index_getParam).equals("1")))) {
                                ShowWifi = true;
                            }
                            // In the Wi-Fi case the dialog stays open and only its spinner is
                            // hidden after 10 seconds, at most once per ShowMsg dialog.
                            if(ShowWifi && !HasRunWifi) {
                                HasRunWifi = true;
                                new Handler().postDelayed(CloseProgress, 10000);
                            } else if(!ShowWifi && !CompleteTitle.equals("")) {
                                if (GlobalVar.Sync_GetFW) {
                                    FW_Update_Result(GlobalVar.OpenLock_DID);
                                    // This break leaves the whole switch, so FW_Update_Result's
                                    // texts are the last ones written.
                                    break;
                                }else if (!GlobalVar.ble_Comm.equals("Sync_Only_FW")) {
                                    dlg.setTitleText(mContext.getString(R.string.SyncOnly_title));
                                    dlg.setMessageText(mContext.getString(R.string.SyncDone));
                                    CloseMsg();
                                }
                            }
                        } else {
                            // Integer percentage; it cannot divide by zero because this branch
                            // needs a Total_Log_Qty of at least 8. Example: 10 of 40 gives 25,
                            // shown as the SyncOnly_cont text, two spaces and 25 %.
                            int iDone = BLE_UpdateData.GetLogQty * 100 / BLE_UpdateData.Total_Log_Qty;
                            LogShow. Log_Show("Auth Check","case 3: GetLogQty: " + Integer.toString(BLE_UpdateData.GetLogQty));
                            // A negative result, from a negative fetched count, is shown as done.
                            if(iDone < 0)
                                iDone = 100;
                            if (iDone == 100) {
                                if (GlobalVar.Sync_GetFW)
                                    FW_Update_Result(GlobalVar.OpenLock_DID);
                                else
                                    dlg.setMessageText(mContext.getString(R.string.SyncDone));      //  100%顯示Done
                            } else
                                dlg.setMessageText(CompleteCont + "  " + Integer.toString(iDone) + " %");
                            dlg.setTitleText(CompleteTitle);
                        }
                    } else {
                        LogShow. Log_Show("Auth Check", "case 3: GetCont1: " + GetCont1);
                        // With fewer than 8 logs the error text is shown alone; if there is no
                        // text, the dialog is dismissed and released instead.
                        dlg.setMessageText(GetCont1);
                        if(GetCont1.equals("")){
                            dlg.dismiss();
                            dlg = null;
                        }
                    }
                } catch (Exception e) {
                    // Any exception in this branch, such as an out-of-range parameter index, is
                    // logged through LogException, and the message ends there.
                    new LogException(e);
                }
                break;
            // Message 4 closes the dialog for a paired lock outside Wi-Fi sync, add, diagnose and
            // colon-containing modes, then tells the tab page the operation was cancelled.
            case 4:
                if(!GlobalVar.ble_Comm.equals("Sync_Wifi") && !GlobalVar.ble_Comm.equals("AddMode")
                        && !GlobalVar.ble_Comm.contains(":") && !GlobalVar.ble_Comm.contains("Diagnose")
                        && Infos.singleton().IsPaired(DID_Str)) {
                    if (!ShowWifi && !ShowGateway) {        //  if Pairing, don't close dlg
                        // Posted with no delay, so the dismissal runs after this message finishes.
                        // It is skipped while a reconnect is in progress, and dlg stays held for
                        // reuse.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (dlg != null && GlobalVar.Re_Connecting.equals("")) {
                                    dlg.dismiss();
                                }
                            }
                        }, 0);
                    }
                }
                // The Cancel broadcast is left out during pairing.
                if(!GlobalVar.ble_Comm.equals("Pairing")) {
                    QuaretorMain_1.StatusPage = "Cancel";
                    mContext.sendBroadcast(intent);
                }
                break;
            // Messages 6 to 9 title the dialog with the stored lock's name. Message 6 shows the
            // Wi-Fi check with a spinner; 7 to 9 hide the spinner and add a Close button for the
            // Wi-Fi result or access denial.
            case 6:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                LockNM = Infos.singleton(mContext).getLockNameByDID(DID_Str).trim();
                dlg.setTitleText(LockNM);
                dlg.setMessageText(mContext.getString(R.string.Wifi_Check));
                dlg.setProgressBar(true);
                break;
            case 7:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                LockNM = Infos.singleton(mContext).getLockNameByDID(DID_Str).trim();
                dlg.setTitleText(LockNM);
                dlg.setNegativeButton(R.string.close);
                dlg.setMessageText(mContext.getString(R.string.Wifi_OK));
                dlg.setProgressBar(false);
                break;
            case 8:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                LockNM = Infos.singleton(mContext).getLockNameByDID(DID_Str).trim();
                dlg.setTitleText(LockNM);
                dlg.setNegativeButton(R.string.close);
                dlg.setMessageText(mContext.getString(R.string.Wifi_Fail_cont));
                dlg.setProgressBar(false);
                break;
            case 9:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                LockNM = Infos.singleton(mContext).getLockNameByDID(DID_Str).trim();
                dlg.setTitleText(LockNM);
                dlg.setNegativeButton(R.string.close);
                dlg.setMessageText(mContext.getString(R.string.Tran_log_AccessDenial));
                dlg.setProgressBar(false);
                break;
            // Dismisses and releases a showing dialog, then broadcasts com.android.IPA_1st.
            case 10:
                if(dlg != null && dlg.isShowing()){
                    dlg.dismiss();
                    dlg = null;
                }
                Intent intent2 = new Intent("com.android.IPA_1st");
                mContext.sendBroadcast(intent2);
                break;
            case 11:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton(R.string.close);
                dlg.setTitleText(mContext.getString(R.string.IPA_DuplicateCode_title));
                dlg.setMessageText(mContext.getString(R.string.IPA_DuplicateCode_cont1));
                dlg.setNegativeButton(R.string.close);
                break;
            case 12:     // for Complete
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton(R.string.close);
                // Title and text here are fixed English strings, not resources.
                dlg.setTitleText("Download completely");
                dlg.setMessageText("Download completely");
                dlg.setProgressBar(false);
                dlg.setNegativeButton(R.string.close);
                break;
            case 13:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton(R.string.close);
                dlg.setTitleText(mContext.getString(R.string.IPA_CodeFail_title));
                dlg.setMessageText(mContext.getString(R.string.IPA_CodeFail_title));
                dlg.setProgressBar(false);
                dlg.setNegativeButton(R.string.close);
                break;
            // Messages 14 to 20 each set a fixed title and text from resources and turn the
            // negative button on; they differ only in the strings.
            case 14:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.register_but_password_title));
                dlg.setMessageText(mContext.getString(R.string.register_but_password_cont));
                dlg.setNegativeButton_On();
                break;
            case 15:        // password為空
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.warning));
                dlg.setMessageText(mContext.getString(R.string.signup_without_password));
                dlg.setNegativeButton_On();
                break;
            case 16:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.UI_OTA_NoValid));
                dlg.setMessageText(mContext.getString(R.string.no_account_cont));
                dlg.setNegativeButton_On();
                break;
            case 17:        //  user or password wrong
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.Wifi_Fail_title));
                dlg.setMessageText(mContext.getString(R.string.wrong_password_cont));
                dlg.setNegativeButton_On();
                break;
            case 18:        //  server connect error
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.connection_failed));
                dlg.setMessageText(mContext.getString(R.string.check_network_availability));
                dlg.setNegativeButton_On();
                break;
            case 19:    //  密碼修改
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.re_password_title));
                dlg.setMessageText(mContext.getString(R.string.re_password_cont));
                dlg.setNegativeButton_On();
                break;
            case 20:        // No this User
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.UI_OTA_NoValid));
                dlg.setMessageText(mContext.getString(R.string.no_account_cont));
                dlg.setNegativeButton_On();
                break;
            case 21:        // login OK
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.success));
                dlg.setMessageText(mContext.getString(R.string.login_OK_cont));
                break;
            case 22:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.success));
                dlg.setMessageText(mContext.getString(R.string.login_OK_cont));
                break;
            // Messages 23, 39 and 83 show a wait dialog and first clear the lock identifier, so a
            // later ShowMsg or cancel does not use the previous lock; 23 also hides the negative
            // button.
            case 23:
                DID_Str = "";
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.please_wait));
                dlg.setMessageText(mContext.getString(R.string.SyncOnly_cont));
                dlg.setProgressBar(true);
                dlg.setNegativeButton_Gone();
                break;
            case 24:        // Login OK
                // Unlike StepMessage(24), this goes straight to LoginOK without a dialog or a
                // Sign_In request.
                RegisterInfoController_1.LoginOK();
                break;
            case 25:
                // Logout goes through StepMessage, whose Close button restarts the app at
                // AppSetupActivity.
                StepMessage(25);    //  Logout
                break;
            case 26:        // Upload OK
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.success));
                dlg.setMessageText(mContext.getString(R.string.UploadOK_cont));
                dlg.setNegativeButton_On();
                break;
            case 27:        //  密碼修改
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.success));
                dlg.setMessageText(mContext.getString(R.string.ChangfePWD_OK_cont));
                dlg.setNegativeButton_On();
                break;
            case 28:        // download error
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.Wifi_Fail_title));
                dlg.setMessageText(mContext.getString(R.string.download_fail_cont));
                dlg.setNegativeButton_On();
                break;
            case 29:       //  Refresh Backup UI
                PersonalSetting.Update_BackupUI(true);
                break;
            case 30:        //  還原失敗, 無備份記錄
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.noPassword_title));
                dlg.setMessageText(mContext.getString(R.string.noBackup_cont));
                dlg.setNegativeButton_On();
                break;
            case 31:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.noPassword_title));
                dlg.setMessageText(mContext.getString(R.string.noPassword_cont));
                dlg.setNegativeButton_On();
                break;
            case 32:   //   becoming_ghost
                // Nothing is shown while MyApp.UnderBackup is set.
                if (!MyApp.UnderBackup) {
                    if (dlg == null)
                        dlg = new a_CustomDialog(mContext);
                    dlg.show();
                    dlg.setTitleText(mContext.getString(R.string.Warning));
                    dlg.setMessageText(mContext.getString(R.string.becoming_ghost_briefing_content));
                    dlg.setNegativeButton_On();
                }
                break;
            // Messages 33 and 34 share one text and change no button here.
            case 34:
            case 33:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.Wifi_Fail_title));
                dlg.setMessageText(mContext.getString(R.string.Wifi_claim_pend_cont));
                break;
            case 35:        //   Discover Gateway not found
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton(R.string.close);
                dlg.setTitleText(mContext.getString(R.string.Wifi_Fail_title));
                dlg.setMessageText(mContext.getString(R.string.Wifi_NoFound_cont));
                break;
            case 36:        //  验证码错误
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.Wifi_Fail_title));
                dlg.setMessageText(mContext.getString(R.string.WrongValidationCode_cont));
                dlg.setNegativeButton_On();
                break;
            case 37:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.Wifi_Fail_title));
                dlg.setMessageText(mContext.getString(R.string.ServerExcep_cont));
                dlg.setNegativeButton_On();
                break;
            case 38:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.UI_OTA_NoValid));
                dlg.setMessageText(mContext.getString(R.string.UI_OTA_NoValid_cont));
                dlg.setNegativeButton_On();
                break;
            case 39:

                DID_Str = "";
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.please_wait));
                dlg.setMessageText(mContext.getString(R.string.SyncOnly_cont));
                dlg.setProgressBar(true);
                break;
            case 40:    //  註冊失敗或驗證物件超過時間限制
            case 41:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.Warning));
                dlg.setMessageText(mContext.getString(R.string.ValidateCode_Expired_cont));
                dlg.setNegativeButton_On();
                break;
            case 42:     //  進度顯示
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);

                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.FW_Update_title));
                // Formats firmware packet progress with the default locale and at most two
                // decimals, then pads it: a leading 0 below 10, a trailing 0 on a four-character
                // result, and .00 on a two-character one. Examples: 3 of 40 packets gives 7.5,
                // then 07.5, then 07.50; 1 of 4 gives 25, then 25.00; 1 of 3 gives 33.33
                // unchanged.
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(2);
                double Percent = BLE_UpdateData.NextSN_int * 100;
                Percent = Percent / BLE_UpdateData.PackageQty;
                String StrPercent = nf.format(Percent);
                if (Percent < 10)
                    StrPercent = "0" + nf.format(Percent);
                if(StrPercent.length() == 4)
                    StrPercent = StrPercent + "0";
                if (StrPercent.length() == 2)
                    StrPercent = StrPercent + ".00";

                dlg.setMessageText(mContext.getString(R.string.FW_Update_cont) + "\n\n" + StrPercent + "%");
                int countProgress = BLE_UpdateData.NextSN_int;

                int pplan = BLE_UpdateData.PackageQty;
                break;
            case 43:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText("Warning");
                dlg.setMessageText(mContext.getString(R.string.UI_ObsoleteApp));
                break;
            case 44:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText("Warning");
                dlg.setMessageText(mContext.getString(R.string.UI_NewAppCheck));
                break;
            case 45:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText("Warning");
                dlg.setMessageText(mContext.getString(R.string.Incompatible_Command));
                break;
            case 46:
                // Skipped during automatic events. The stored lock identifier is cleared after the
                // not-found message, so the next operation starts without one.
                if(!GlobalVar.RunAutoEvent) {
                    if (dlg == null)
                        dlg = new a_CustomDialog(mContext);
                    dlg.show();
                    dlg.setTitleText(mContext.getString(R.string.LockNotScan_title));
                    LockNM = Infos.singleton().getLockNameByDID(GlobalVar.OpenLock_DID);
                    dlg.setMessageText(R.string.LockNotScan_cont);
                    dlg.negativeBtn.setText(R.string.close);

                    GlobalVar.OpenLock_DID = "";
                }
                break;
            case 47:
                // Suppressed during automatic events and in silent mode, so the busy state reaches
                // the user only for foreground operations.
                if(!GlobalVar.RunAutoEvent && !GlobalVar.ble_Comm.equals("Only_Silent")) {
                    if (dlg == null)
                        dlg = new a_CustomDialog(mContext);
                    dlg.show();
                    dlg.setTitleText(mContext.getString(R.string.LockBusy));
                    dlg.setMessageText(mContext.getString(R.string.LockBusy_cont));
                }
                break;
            case 48:
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setProgressBar(false);
                dlg.setTitleText(mContext.getString(R.string.LoginByOthers_title));
                dlg.setMessageText(mContext.getString(R.string.LoginByOthers_cont));
                dlg.setNegativeButton_On();
                break;
            case 49:
                // The disconnect flag and the BLE unblock are set even when the dialog is
                // suppressed; with BLE_DisConnected true, a ShowMsg cancel skips
                // PureControl.AllClear.
                if(!GlobalVar.RunAutoEvent && !GlobalVar.ble_Comm.equals("Only_Silent")) {
                    if (dlg == null)
                        dlg = new a_CustomDialog(mContext);
                    dlg.show();

                    dlg.setTitleText(mContext.getString(R.string.BLE_133_title));
                    dlg.setMessageText(mContext.getString(R.string.BLE_133_cont));
                }
                GlobalVar.BLE_DisConnected = true;
                MyApp.BLE_Block = false;
                break;
            case 50:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton_On();
                dlg.setProgressBar(false);
                dlg.setTitleText(mContext.getString(R.string.Tran_notClient_anymore_title));
                dlg.setMessageText(mContext.getString(R.string.Tran_access_denied_content_1));
                break;
            case 52:
            // Messages 51 and 52 show gateway diagnose results from lock parameters 22 and 36.
            // Parameter 22 is negated and 36 has 256 subtracted, then each value is graded: at
            // least -50 Excellent, at least -75 Good, otherwise Poor. Example: 60 and 200 give -60
            // and -56, both Good.
            case 51:
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton_On();
                dlg.setProgressBar(false);
                dlg.setTitleText(mContext.getString(R.string.UI_DiagnoseGW_result_title));
                int intRssi, intRssi_GW;
                String strRssi2, strRssi;

                GetParam item = new GetParam();
                String Param22 = item.GetValue(GlobalVar.OpenLock_DID, "22");
                // With no parameter 22, the dialog keeps the title just set and its previous text.
                // Parameter 36 is not checked and must parse as an integer.
                if(Param22 == null || Param22.equals(""))
                    break;
                intRssi = Integer.parseInt(item.GetValue(GlobalVar.OpenLock_DID, "22"));
                intRssi_GW = Integer.parseInt(item.GetValue(GlobalVar.OpenLock_DID, "36"));
                intRssi =  intRssi*-1;
                intRssi_GW = intRssi_GW-256;
                if(intRssi>=-50) {
                    strRssi = MyApp.mContext.getString(R.string.UI_GW_RSSI_Excellent);
                } else if (intRssi>=-75) {
                    strRssi = MyApp.mContext.getString(R.string.UI_GW_RSSI_Good);
                }else {
                    strRssi = MyApp.mContext.getString(R.string.UI_GW_RSSI_Poor);
                }
                if(intRssi_GW>=-50) {
                    strRssi2 = MyApp.mContext.getString(R.string.UI_GW_RSSI_Excellent);
                } else if (intRssi_GW>=-75) {
                    strRssi2 = MyApp.mContext.getString(R.string.UI_GW_RSSI_Good);
                }else {
                    strRssi2 = MyApp.mContext.getString(R.string.UI_GW_RSSI_Poor);
                }

                // The grade from parameter 22 fills the first placeholder and the grade from 36
                // the second.
                String messageContext = String.format(MyApp.mContext.getString(R.string.UI_DiagnoseGW_result_cont), strRssi, strRssi2);
                dlg.setMessageText(messageContext);
                break;
            case 53:
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton_On();
                dlg.setProgressBar(false);
                dlg.setTitleText(mContext.getString(R.string.LoginByOthers_title));
                dlg.setMessageText(mContext.getString(R.string.LoginByOthers_cont));
                break;
            case 54:
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton_On();
                dlg.setProgressBar(false);
                dlg.setTitleText(mContext.getString(R.string.Warning));
                dlg.setMessageText(mContext.getString(R.string.NoPassword_cont));
                break;
            case 55:     //  新增 Gateway OK
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton_On();
                dlg.setProgressBar(false);
                dlg.setTitleText(mContext.getString(R.string.success));
                dlg.setMessageText(R.string.GatewayAddOK_cont);
                break;
            case 56:
            case 57:
            case 58:
                // Messages 56 to 58 only refresh Change_Form's access-key UI.
                Change_Form.UpdateAccessKeyUI();
                break;
            case 59:     //  for Gateway Pareing ok
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton_On();
                dlg.setProgressBar(false);
                dlg.setTitleText("Pairing Done");
                dlg.setMessageText("Pairing Successfully");
                // The pairing page is closed while the result dialog stays on screen.
                Gateway_Activity.ClosePage();
                break;
            case 60:     //  for Gateway Pareing fail
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton_On();
                dlg.setTitleText(mContext.getString(R.string.Wifi_Fail_title));
                dlg.setMessageText(R.string.GatewayAddFail_cont);
                break;
            case 61:  //註冊Gateway等待FW回傳
            case 62:  //註冊Gateway等待FW回傳
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton_On();
                dlg.setProgressBar(true);
                dlg.setMessageText(mContext.getString(R.string.Adding_Check));
                break;
            case 63:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton_On();
                dlg.setTitleText(mContext.getString(R.string.Msg_FieldWrong_title));
                dlg.setMessageText(mContext.getString(R.string.Msg_FieldWrong_General_cont));
                break;
            case 64:
            case 65:
            case 66:
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton_On();
                dlg.setTitleText(mContext.getString(R.string.BLE_60_title));
                dlg.setMessageText(mContext.getString(R.string.BLE_60_cont));
                break;
            case 67:
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton_On();
                dlg.setTitleText(mContext.getString(R.string.Wifi_Fail_title));
                dlg.setMessageText(mContext.getString(R.string.TooManyRequest_cont));
                break;
            case 68:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton_On();
                // Shows the held dialog with whatever texts it last had.
                break;
            case 69:        //  韌體更新結束
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton_On();
                dlg.setProgressBar(false);
                dlg.setTitleText(mContext.getString(R.string.FW_Update_OK_title));
                dlg.setMessageText(mContext.getString(R.string.FW_Update_OK_cont));
                dlg.negativeBtn.setText(R.string.close);
                break;
            case 70:
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton_On();
                dlg.negativeBtn.setText(R.string.close);
                dlg.setTitleText(mContext.getString(R.string.GatewayFW_sent_title));
                dlg.setMessageText(mContext.getString(R.string.GatewayFW_sent_cont));
                break;
            case 71:
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton_On();
                dlg.negativeBtn.setText(R.string.close);
                dlg.setTitleText(mContext.getString(R.string.GatewayFW_sent_title));
                dlg.setMessageText(mContext.getString(R.string.GatewayFW_sent_cont));
                break;
            case 72:
                // down_out is handed over once and then cleared, so a repeated message 72 passes
                // null.
                OTABackupManager.signIn(db_store.down_out);
                db_store.down_out = null;
                break;
            case 73:        //  Gateway回傳結果
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton_On();
                dlg.setTitleText("Gateway Response");
                // Shows the text the sender left in MyApp.temp_variable, then clears it so it is
                // not shown twice.
                dlg.setMessageText(MyApp.temp_variable);
                dlg.negativeBtn.setText(R.string.close);
                MyApp.temp_variable = "";
                break;
            case 74:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton_On();
                dlg.setTitleText(mContext.getString(R.string.UI_RequireSync_title));
                dlg.setMessageText(mContext.getString(R.string.advertise_status));
                dlg.negativeBtn.setText(R.string.close);
                MyApp.temp_variable = "";
                break;
            case 75:
                // Messages 75 to 78 refresh or close the wait indicators of the register and
                // validate screens.
                RegisterInfoController_1.RefreshWait_Register();
                break;
            case 76:       //     Validation Wait UI
                RegisterValidateController_1.RefreshWait_Validate();
                break;
            case 77:      // stop Connect wait, whether success or fail
                RegisterInfoController_1.RefreshWait_Register_Close();
                break;
            case 78:      // stop Connect wait, whether success or fail
                RegisterValidateController_1.RefreshWait_Validate_Close();
                break;
            case 79:
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setNegativeButton_On();
                dlg.setTitleText(mContext.getString(R.string.Wifi_Fail_title));
                dlg.setMessageText(mContext.getString(R.string.Wifi_Issue_cont));
                dlg.negativeBtn.setText(R.string.close);
                MyApp.temp_variable = "";
                break;
            case 82:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.rssi_match_title));
                dlg.setMessageText(mContext.getString(R.string.rssi_match_cont));
                dlg.negativeBtn.setText(R.string.close);
                break;
            case 81:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.rssi_outofRange_title));
                dlg.setMessageText(mContext.getString(R.string.rssi_outofRange_cont));
                dlg.negativeBtn.setText(R.string.close);
                break;
            case 83:

                DID_Str = "";
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.please_wait));
                dlg.setMessageText(mContext.getString(R.string.SyncOnly_cont));
                // Unlike 23 and 39, the button here reads Cancel.
                dlg.negativeBtn.setText(R.string.cancel);
                break;
            case 84:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();

                dlg.setTitleText(mContext.getString(R.string.LockNotScan_title));
                // Same as message 46, but shown even during automatic events and with a Cancel
                // button.
                LockNM = Infos.singleton().getLockNameByDID(GlobalVar.OpenLock_DID);
                dlg.setMessageText(R.string.LockNotScan_cont);
                dlg.negativeBtn.setText(R.string.cancel);

                GlobalVar.OpenLock_DID = "";
                break;
            case 85:
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                // Title and text come from the last getInstance(String, String, Context) call.
                dlg.setTitleText(msg_title);
                dlg.setMessageText(msg_cont);
                dlg.negativeBtn.setText(R.string.close);
                break;
            case 87:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(R.string.success);
                dlg.setMessageText(mContext.getString(R.string.GW_FW_OK_cont));
                dlg.negativeBtn.setText(R.string.close);
                break;
            case 88:
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(R.string.FW_Update_OK_title);
                dlg.setMessageText(mContext.getString(R.string.FW_Update_OK_cont));
                dlg.negativeBtn.setText(R.string.close);
                break;
            case 92:
                // download_percent is whatever getInstance(int, Context) last stored.
                RegisterInfoController_1.RefreshDownLoad_Percentage(download_percent);
                break;
            case 91:
                RegisterValidateController_1.RefreshDownLoad_Percentage(download_percent);
                break;
            case 89:
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(R.string.Tran_MesBox_cont_Battery);
                dlg.setMessageText(mContext.getString(R.string.UI_LowBattery_FW_cont));
                dlg.negativeBtn.setText(R.string.close);
                break;
            case 90:
                // Message 90 reports the firmware result for the current lock without checking the
                // sync state first.
                FW_Update_Result(GlobalVar.OpenLock_DID);
                break;
            case 94:
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.IPA_CodeLength_title));
                // A negative index leaves the range blank; otherwise it is built from the lock's
                // minimum and maximum code length, e.g. 4 and 8 give 4 - 8 in the message.
                int iDid_CodeLength = new ParamConvert(mContext).getIndexByDID(GlobalVar.OpenLock_DID);
                String sDid_CodeLength = "";
                if(iDid_CodeLength > -1) {
                    sDid_CodeLength = String.valueOf(MyApp.getParam.code_min_length.get(iDid_CodeLength)) + " - " + String.valueOf(MyApp.getParam.code_max_length.get(iDid_CodeLength));
                }
                String Message_CodeLength = String.format(mContext.getString(R.string.IPA_CodeLength_cont), sDid_CodeLength);
                dlg.setMessageText(Message_CodeLength);
                dlg.negativeBtn.setText(R.string.close);
                break;
            case 93:
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.Warning));
                dlg.setMessageText(mContext.getString(R.string.Incompatible_Command));
                dlg.negativeBtn.setText(R.string.close);
                break;
            case 96:
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.Card_50_title));
                // The current lock's name fills the New_FW_Ver format.
                String Message_card50 = String.format(mContext.getString(R.string.New_FW_Ver), Infos.singleton().getLockNameByDID(GlobalVar.OpenLock_DID));
                dlg.setMessageText(Message_card50);
                dlg.negativeBtn.setText(R.string.close);
                break;
            case 97:
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.Warning));
                dlg.setMessageText(mContext.getString(R.string.UI_ObsoleteApp));
                dlg.negativeBtn.setText(R.string.close);
                break;
            case 98:
                if (dlg == null)
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(msg_title);
                dlg.setMessageText(msg_cont);
                dlg.negativeBtn.setText(R.string.close);
                break;
            case 99:       //   1st use of BLE lock, warning
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.slide_info));
                String Message_1 = mContext.getString(R.string.Auth_1st_cont);

                dlg.setMessageText(Message_1);
                dlg.negativeBtn.setText(R.string.close);
                break;
            case 100:
                // Messages 100 and 101 only hand off to the register and validate controllers.
                RegisterInfoController_1.Focus_Normal();
                break;
            case 101:
                    RegisterValidateController_1.Validate_Close_UnstableWifi();
                break;
            case 102:
                if (dlg == null )
                    dlg = new a_CustomDialog(mContext);
                dlg.show();
                dlg.setTitleText(mContext.getString(R.string.IPA_DuplicateCode_title));
                dlg.setMessageText(mContext.getString(R.string.Code_Reserver));
                dlg.negativeBtn.setText(R.string.close);
                break;
        }
    }

}
