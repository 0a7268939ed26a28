/*
 * Receives sync callbacks about locks, clients, credentials, logs, app versions and gateway
 * traffic, and applies each to local tables through helper classes such as OTA_Data_Process,
 * OTA_Sync and API_DB_Check_Write. Most methods first check that the login flag from Infos equals
 * "1". Many then compare incoming rolling and sequence numbers with stored ones to drop stale
 * updates, write the change, and post a RefreshUI runnable to MyApp.handler_event_UI so the screen
 * status is updated later on that handler's thread. Outcomes are mapped to Result values, and
 * several paths return null instead. All public instance methods are synchronized on the one
 * shared instance, so callbacks never overlap.
 */
package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import quaretor.server.backup.Down_Account;
import quaretor.server.xml.ParamConvert;
import quaretor.server.xml.ScreenLock_LoginHash;
import quaretor.server.xml.parameter_HardCode;
import quaretor.wifi.comm.GetParam_Parse;
import quaretor.wifi.comm.wifi_prepare.DownLink_Response;
import quaretor.wifi.comm.wifi_prepare.comm_request;

import com.melrato.quaretor.QuaretorActivity;
import com.melrato.quaretor.gateway.firmware.GetAgent;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.fragment_handle.Fragment_Denounce;
import com.melrato.ble.quaretor.Firmware_Query;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.APK;
import com.melrato.keybutler.ota.model.Client;
import com.melrato.keybutler.ota.model.ClientSyncingResult;
import com.melrato.keybutler.ota.model.ConfirmClientResult;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Downlink;
import com.melrato.keybutler.ota.model.LockInfo;
import com.melrato.keybutler.ota.model.Log;
import com.melrato.keybutler.ota.model.ModelUpdater;
import com.melrato.keybutler.ota.model.PublicAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.Uplink;
import com.melrato.keybutler.ota.model.event.Event_NewApp;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateAccount;
import com.melrato.keybutler.util.debug.MyLog;
import com.melrato.keybutler.util.process_handle.Process_Handler;
import com.melrato.keybutler.util.ui.NotificationSender;

import java.io.IOException;
import java.util.Date;

import nfc.api.API_DB_Check_Write;
import nfc.api.general_fun.Check_SpliterVersion;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ota.ClaimLock;
import nfc.ota.OTA_Data_Process;
import nfc.ota.OTA_Sync;

import ralroRio.nfc.AppSetupActivity;

import static com.melrato.keybutler.ota.model.Result.ABORT_ACTION;
import static com.melrato.keybutler.ota.model.Result.SUCCESS;
import static com.melrato.keybutler.ota.model.Result.WRITING_FAILED;

/**
 * Callers must handle three kinds of outcome: a Result value, a ResultWithData, or null. Null is
 * returned both when the login check fails and on some later branches.
 */
public class CoreDB {

    private static final String TAG = CoreDB.class.getSimpleName();
    /**
     * Created lazily by singleton; the Context given on that first call is kept for the life of
     * the process.
     */
    private static CoreDB mInstance;
    /**
     * Time in milliseconds of the last checkApp call, shared statically and used for its 30-second
     * throttle; zero means checkApp has not run yet.
     */
    private static long getTime_Minus;
    /**
     * Later calls to singleton do not replace this context; their context is only used to start
     * the setup activity.
     */
    private Context mContext;

    private CoreDB(Context context) {
        mContext = context;
    }

    /**
     * Every call made while MyApp.IsAppRun is false starts AppSetupActivity again, using the
     * caller's context rather than the stored one. This happens even when the instance already
     * exists.
     */
    public static synchronized CoreDB singleton(Context context) {
        if (mInstance == null) {
            mInstance = new CoreDB(context);
        }
        if (!MyApp.IsAppRun) {
            mInstance.initVariable(context);
        }
        return mInstance;
    }

    public synchronized Result adminGotClaimLockResult(String DID_Str, int Seq_No,
                                                       int Rolling_No, String FLYT) {
        // Login gate: storage is touched only when getLogin returns "1". This method reports
        // WRITING_FAILED here, while many others return null for the same case.
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {
            return WRITING_FAILED;
        }
        MyLog.d(TAG, "adminGotClaimLockResult");

        int DB_RollNO = Infos.singleton().getAdminRollingNO(DID_Str);

        LogShow.Log_Show("**ServerLog**ClaimLockDB", "DID_Str: " + DID_Str + ", DB_RollNO: "
                + Integer.toString(DB_RollNO) + ", OTA_Roll: " + Integer.toString(Rolling_No));
        // Stale-update guard: the claim is written only if the stored admin rolling number is not
        // newer. For example, stored 5 and incoming 5 or 6 is applied; stored 5 and incoming 4
        // gives ABORT_ACTION with nothing written.
        if (DB_RollNO <= Rolling_No) {
            // Claim record is stored before the screen sync and the "PairDone" refresh, so both of
            // them see the new claim.
            OTA_Data_Process.ClaimLockDB(mContext, DID_Str, Rolling_No, Seq_No, FLYT);
            OTA_Sync.OTA_Screen_Clinet(null, DID_Str, "DID", Rolling_No, mContext);
            RefreshUI test;
            test = new RefreshUI("PairDone", true);
            // post only queues the runnable, so UpdateStatus runs later on the handler's thread,
            // not inside this synchronized call.
            MyApp.handler_event_UI.post(test);
            return SUCCESS;
        } else {
            return ABORT_ACTION;
        }
    }

    public synchronized Result adminsLockReclaimedByOthers(String DID_Str, String FLYT) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {
            return WRITING_FAILED;
        }
        MyLog.d(TAG, "adminsLockReclaimedByOthers");
        // Gateway-side info is handled before the local claim is removed. The refresh and the
        // Denounce_DID call run whatever Remove_ClaimLock returns; its boolean only chooses
        // between SUCCESS and ABORT_ACTION.
        new GetParam_Parse(mContext).LockPairedByOther_Info_Gateway(DID_Str);
        boolean test = OTA_Data_Process.Remove_ClaimLock(mContext, DID_Str, FLYT);
        RefreshUI test1 = new RefreshUI("Refresh", true);
        MyApp.handler_event_UI.post(test1);
        Fragment_Denounce Lock_Denounce = new Fragment_Denounce();
        Lock_Denounce.Denounce_DID();
        if (test) {
            return SUCCESS;
        } else {
            return ABORT_ACTION;
        }

    }

    public synchronized Result adminAddClient(String DID_Str, byte[] Current_Credential,
                                              byte[] SEAV, int Seq_NO, String FLYT) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {
            return WRITING_FAILED;
        }
        MyLog.d(TAG, "adminAddClient");
        try {
            // Only SEAV, the DID, the sequence number and FLYT are passed on for storage.
            OTA_Data_Process.sub_SavePRC_DB(SEAV, DID_Str, mContext, Seq_NO, FLYT);
            // ListPage is set before the refresh is posted, so the handler sees "HomeClient" when
            // it runs.
            MyApp.ListPage = "HomeClient";
            RefreshUI RefreshUI;
            RefreshUI = new RefreshUI("AddClient_Result", true);
            MyApp.handler_event_UI.post(RefreshUI);
            // toResult(null) always maps to SUCCESS. Any exception from the save is logged and
            // falls through to WRITING_FAILED.
            return toResult(null);
        } catch (Exception e) {
            new LogException(e);
        }
        return WRITING_FAILED;
    }

    public synchronized Result adminGotAddClientResult(String DID_Str, byte[] FID_Byt,
                                                       String FLYT, boolean Result, int Rolling_NO,
                                                       int Seq_NO) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {
            return WRITING_FAILED;
        }
        MyLog.d(TAG, "adminGotAddClientResult");
        // ValideOTA_DB alone decides the result; the client list refresh is posted either way.
        boolean test = OTA_Data_Process.ValideOTA_DB(DID_Str, FID_Byt, FLYT, Result, Rolling_NO, Seq_NO, mContext);
        RefreshUI Refresh_Test = new RefreshUI("Client_Refresh", true);
        MyApp.handler_event_UI.post(Refresh_Test);
        if (test) {
            return SUCCESS;
        } else {
            return ABORT_ACTION;
        }
    }

    public synchronized Result adminGotUpdateCredentialResultFromServer(String DID_Str, byte[] FID_Byt, int Rolling_NO, int Seq_NO) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {
            return WRITING_FAILED;
        }
        MyLog.d(TAG, "adminGotUpdateCredentialResultFromServer");
        // Only the login check and a debug log happen here; no table is changed.
        return SUCCESS;
    }

    public synchronized Result adminGotUpdateCredentialResultFromClient(String DID_Str, byte[] FID_Byt, int Seq_NO, int Rolling_NO) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {
            return WRITING_FAILED;
        }
        MyLog.d(TAG, "adminGotUpdateCredentialResultFromClient");
        // Hex form of the FID is used because the rows below are matched on a string FID.
        String FID_Str = String_Byte.bytArrayToHex(FID_Byt);
        // Each call passes a table, a column and a value. The return values of the first three
        // calls are ignored, so only the final tbClientList UnRead call decides SUCCESS or
        // ABORT_ACTION.
        API_DB_Check_Write.RemmoveClient_Mark("tbClientList", "AccessSync"
                , "0", DID_Str, FID_Str, Rolling_NO, Seq_NO, mContext);
        API_DB_Check_Write.RemmoveClient_Mark("tbAccessRight", "Access_Sync"
                , "0", DID_Str, FID_Str, Rolling_NO, Seq_NO, mContext);
        API_DB_Check_Write.RemmoveClient_Mark("tbAccessRight_4byte", "Access_Sync"
                , "0", DID_Str, FID_Str, Rolling_NO, Seq_NO, mContext);
        boolean test = API_DB_Check_Write.RemmoveClient_Mark("tbClientList", "UnRead"
                , "1", DID_Str, FID_Str, Rolling_NO, Seq_NO, mContext);
        RefreshUI Refresh_Test = new RefreshUI("Client_Refresh", true);
        MyApp.handler_event_UI.post(Refresh_Test);
        if (test) {
            return SUCCESS;
        } else {
            return ABORT_ACTION;
        }
    }

    public synchronized Result adminGotDeleteCredentialResultFromServer(String DID_Str, byte[] FID_Byt, int Rolling_NO, int Seq_NO) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {//Original public account has not login yet
            return WRITING_FAILED;
        }
        MyLog.d(TAG, "adminGotDeleteCredentialResultFromServer");
        return SUCCESS;
    }

    public synchronized Result adminGotDeleteCredentialResultFromClient(String DID_Str, byte[] FID_Byt, int Seq_NO, int Rolling_NO) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {//Original public account has not login yet
            return WRITING_FAILED;
        }
        MyLog.d(TAG, "adminGotDeleteCredentialResultFromClient");
        // The refresh is posted only when the delete succeeds; a failed delete returns
        // ABORT_ACTION with no refresh.
        if (OTA_Data_Process.DeleteClientFromFID(DID_Str, FID_Byt, mContext, Rolling_NO, Seq_NO, true)) {
            RefreshUI RefreshUI;
            RefreshUI = new RefreshUI("Client_Refresh", true);
            MyApp.handler_event_UI.post(RefreshUI);
            return SUCCESS;
        } else {
            return ABORT_ACTION;
        }
    }

    public synchronized ResultWithData<Log> adminUpdateLog(String DID_Str, byte[] FID_Byt, String OTA_date,
                                                           String UTC, String Lock_Date, String vol, String RSSI_Text,
                                                           String Update_Batt, int Da_stat, String Simple_Keytype,
                                                           String keytype) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {//Original public account has not login yet
            // Returns plain null, not a ResultWithData, when the login check fails.
            return null;
        }
        MyLog.d(TAG, "adminUpdateLog");
        // True when the stored low-battery flag is anything but "1". It is read before the log is
        // appended, so the low-battery check below runs only if the lock was OK beforehand: stored
        // "0" runs the check, stored "1" skips it.
        boolean Batt_Lock_Check = Infos.singleton().getBatt_Low(DID_Str).equals("1") ? false : true;
        Log test = null;
        try {
            test = OTA_Data_Process.OTA_AppendLog(DID_Str, FID_Byt, OTA_date, UTC, Lock_Date
                    , vol, RSSI_Text, Update_Batt, "", Da_stat, Simple_Keytype, keytype, mContext);
        } catch (Exception e) {
            new LogException(e);
            // On an exception the battery check and the LogFinish refresh are both skipped.
            return new ResultWithData<>(ABORT_ACTION, null);
        }
        if (Batt_Lock_Check) {//last battery status: OK
            QuaretorMain_1.CheckLowBattery(DID_Str);
        }
        RefreshUI test1 = new RefreshUI("LogFinish", true);
        MyApp.handler_event_UI.post(test1);
        // A null log from OTA_AppendLog is reported as ABORT_ACTION with no data.
        if (test != null) {
            return new ResultWithData<>(SUCCESS, test);
        } else {
            return new ResultWithData<>(ABORT_ACTION, test);
        }
    }

    public synchronized Result adminSyncClients(String DID_Str, ClientSyncingResult result, int OTA_Roll) {
        String Pro_Seq = Integer.toString(new Process_Handler(android.os.Process.myTid()).getID()) + "/"
                + Integer.toString(new Process_Handler(android.os.Process.myTid()).getLevel()) + ": ";
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {//Original public account has not login yet
            return null;
        }
        MyLog.d(TAG, "adminSyncClients");
        int DB_Roll = Infos.singleton(mContext).getAdminRollingNO(DID_Str);
        LogShow.Log_Show("**ServerLog**adminSyncClients", "DID_Str: " + DID_Str + ", Admin DB_Roll: "
                + Integer.toString(DB_Roll) + ", OTA_Roll: " + Integer.toString(OTA_Roll));
        // Incoming rolling number must be at least the stored admin one. An older one is ignored,
        // and the method still returns SUCCESS.
        if (OTA_Roll >= DB_Roll) {
            String FID_String = "";
            // An email is inserted for every active client, including clients whose FID is null.
            for (Client client : result.active_clients) {
                byte[] FID_Byt = client.FID();
                if (FID_Byt != null) {
                    // Keeps only the last non-null FID. With clients A, B and C that all have
                    // FIDs, only C gets the inherit check below. An empty list, or one where every
                    // FID is null, skips the check.
                    FID_String = String_Byte.bytArrayToHex(FID_Byt);
                }
                OTA_Sync.OTA_DB_InserEmail(DID_Str, FID_Byt, client.email()); // insert email of normal users

            }
            if (FID_String != null && !FID_String.equals("")) {
                OTA_Sync.OTA_Check_One_Inherit(mContext, DID_Str, FID_String);
            }
        }
        return SUCCESS;
    }

    public synchronized Result adminGotConfirmClientResult(String DID_Str, String FID_Str, int OTA_Roll, ConfirmClientResult result) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {//Original public account has not login yet
            return null;
        }
        MyLog.d(TAG, "adminGotConfirmClientResult");
        // No rolling or sequence check is made here; the confirm result is applied directly.
        OTA_Sync.OTA_DB_InheritResult(result, DID_Str, FID_Str);
        RefreshUI test = new RefreshUI("Client_Refresh", true);
        MyApp.handler_event_UI.post(test);
        return SUCCESS;
    }

    public synchronized Result clientBecomeGhostOnServer(byte[] FID_Byt) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {//Original public account has not login yet
            return null;
        }
        MyLog.d(TAG, "clientBecomeGhostOnServer");
        // The mark "D" is used for ghosts on the server side, and clientBecomeGhostOnApp passes
        // "G" instead.
        OTA_Data_Process.DeleteClientbyFID(FID_Byt, "D");
        return SUCCESS;
    }

    public synchronized Result clientBecomeGhostOnApp(byte[] FID_Byt) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {//Original public account has not login yet
            return null;
        }
        MyLog.d(TAG, "clientBecomeGhostOnApp");
        OTA_Data_Process.DeleteClientbyFID(FID_Byt, "G");
        return SUCCESS;
    }

    public synchronized Result adminGotSuspendRestoreResult(String DID_Str, String FLYT, int OTA_Seq, int OTA_Roll, long Suspen_Time, boolean Check_Refesh) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {//Original public account has not login yet
            return null;
        }
        MyLog.d(TAG, "adminGotSuspendRestoreResult");
        Infos infos = Infos.singleton();
        int Client_Seq = infos.getClientSeqNObyFID(DID_Str, FLYT);
        int DB_Roll = infos.getAdminRollingNO(DID_Str);
        LogShow.Log_Show("**ServerLog**adminGotSuspendRestoreResult", "DID_Str: " + DID_Str + ", FID_Str: "
                + FLYT + ", Admin DB_Roll: "
                + Integer.toString(DB_Roll) + ", OTA_Roll: " + Integer.toString(OTA_Roll)
                + ", Client_Deq: " + Integer.toString(Client_Seq) + ", OTA_Deq: " + Integer.toString(OTA_Seq));
        // Requires the rolling number to match exactly and the sequence to be at least the
        // client's. For example, roll 3 and stored roll 3 with OTA seq 8 and client seq 7 is
        // applied; OTA roll 4 gives ABORT_ACTION.
        if (OTA_Roll == DB_Roll && OTA_Seq >= Client_Seq) {
            ContentValues Store_data = new ContentValues();
            Store_data.put("SuspendSync", "0");
            // Only the row matching both the DID and FLYT as FID is updated.
            infos.W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FLYT}, MyApp.mContext, false, Store_data, "tbClientList");
            RefreshUI test = new RefreshUI("Client_Refresh", true);
            MyApp.handler_event_UI.post(test);
            return SUCCESS;
        } else {
            return ABORT_ACTION;
        }
    }

    public synchronized Result clientGotFirstCredential(Credential credential, LockInfo lockInfo, String DID_Str, String adminFID, String root_email) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {
            return null;
        }
        MyLog.d(TAG, "clientGotFirstCredential");
        // The logged-in account's email is passed as the owner of the new credential.
        String public_emil = Infos.singleton(mContext).getEmail();
        try {
            String OTA_Result = OTA_Data_Process.OTA_Data_Transfer(credential, public_emil
                    , DID_Str, adminFID, lockInfo
                    , mContext, "Add");
            // The outcome code is appended to LogSN.txt before being mapped. Only IOException is
            // caught: its text goes to log.txt and the method returns WRITING_FAILED.
            file_stream.writeText_continue("Info", "LogSN.txt", "clientGotFirstCredential: " + OTA_Result + "\n", true);
            return toResult(OTA_Result);
        } catch (IOException e) {
            new LogException(e);
            file_stream.writeText_continue("Info", "log.txt", "clientGotFirstCredential: " + e.toString() + "\n", true);
        }
        return WRITING_FAILED;
    }

    public synchronized Result clientUpdateCredential(Credential credential) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {
            return null;
        }
        MyLog.d(TAG, "clientUpdateCredential");

        String public_emil = Infos.singleton(mContext).getEmail();
        String OTA_Result = "";
        try {
            OTA_Result = OTA_Data_Process.OTA_Data_Transfer(credential
                    , public_emil, "", "", null, mContext, "Update");
            // On the normal path this returns here. The refresh and WRITING_FAILED below are reached
            // only when the transfer throws.
            return toResult(OTA_Result);
        } catch (Exception e) {
            new LogException(e);
        }
        RefreshUI test = new RefreshUI("Refresh", true);
        MyApp.handler_event_UI.post(test);
        return WRITING_FAILED;
    }

    public synchronized Result clientDeleteCredential(String DID_Str, int Seq_No, int Roll_NO) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {
            return null;
        }
        MyLog.d(TAG, "clientDeleteCredential");

        // DeleteClient returns a code string. The refresh is posted whatever that code is, and
        // toResult then maps it.
        String Otadata_result = OTA_Data_Process.DeleteClient(DID_Str, Roll_NO, Seq_No, mContext);
        RefreshUI RefreshUI;
        RefreshUI = new RefreshUI("Refresh", true);
        MyApp.handler_event_UI.post(RefreshUI);
        return toResult(Otadata_result);
    }

    public synchronized Result clientUpdateAdminInfo(String DID_Str, String FLYT, int Seq_NO) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {//Original public account has not login yet
            return null;
        }
        MyLog.d(TAG, "clientUpdateAdminInfo");
        // The change is always reported as SUCCESS; the helper's outcome is not checked here.
        OTA_Data_Process.UpdateAdminFID_inClient(DID_Str, FLYT, Seq_NO, mContext);

        return SUCCESS;
    }

    public synchronized Result clientSuspendRestore(String DID_Str, int Seq_No, int Roll_NO, long Suspen_Time, byte[] Suspen_Credential, boolean Check_Refesh) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {
            return null;
        }
        MyLog.d(TAG, "clientSuspendRestore");

        int DB_DeleteSeq = Infos.singleton().getDeleteSN(DID_Str);
        int DB_DeleteRoll = Infos.singleton().getDeleteRollingNO(DID_Str);
        LogShow.Log_Show("**ServerLog**UpdateAdminFID_inClient", "DID_Str: "
                + DID_Str + ", Delete DB_Roll: " + Integer.toString(DB_DeleteRoll) + ", Delete_Seq: "
                + Integer.toString(DB_DeleteSeq) + ", Server roll: " + Integer.toString(Roll_NO)
                + ", OTA_Seq: " + Integer.toString(Seq_No));
        // Both checks must pass: the roll must be at least the stored delete roll, and the
        // sequence strictly greater than the stored delete sequence. For example, stored roll 2
        // and seq 10 accepts roll 2 with seq 11, but rejects seq 10.
        if (Roll_NO >= DB_DeleteRoll && Seq_No > DB_DeleteSeq) {
            ContentValues Store_data = new ContentValues();
            Store_data.put("SuspendCredential", Suspen_Credential);
            Store_data.put("SuspendSync", "S");
            // SuspendFlag records whether a refresh was requested: "1" when Check_Refesh is true,
            // else "0".
            if (Check_Refesh) {
                Store_data.put("SuspendFlag", "1");
            } else {
                Store_data.put("SuspendFlag", "0");
            }
            // Clears the cached QuaretorActivity.dataA_temp, or retries every second while an
            // update is in progress, so stale data isn't shown after the suspend change.
            Null_dataA_temp();
            // Filtered by DID only, so every client row of this lock gets the same suspend values.
            Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, MyApp.mContext, false, Store_data, "tbClientList");
            ContentValues Store_Admin = new ContentValues();
            Store_Admin.put("SeqNO", Seq_No);
            // Incoming sequence is saved so later updates for this lock are compared against it.
            Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, MyApp.mContext, false, Store_Admin, "tbNewSeqNO");

            RefreshUI test = new RefreshUI("Refresh", true);
            MyApp.handler_event_UI.post(test);
            return SUCCESS;
        } else {
            return ABORT_ACTION;
        }
    }

    public synchronized Result updateAccount(PublicAccount account) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {//Original public account has not login yet
            return null;
        }
        MyLog.d(TAG, "updateAccount");
        OTA_Data_Process.UpdateUserNM(account.username, account);
        return SUCCESS;
    }

    public synchronized Result updateLock(LockInfo lockInfo, PublicAccount publicAccount, int reason) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {//Original public account has not login yet
            return null;
        }
        MyLog.d(TAG, "updateLock, lock name = " + lockInfo.name + ", account name = " + publicAccount.username);
        // admins keep their own lock name
        if (Infos.singleton().IsAdmin(lockInfo.DID)) {
            return null;
        }
        if (OTA_Data_Process.UpdateLockNM(lockInfo.name, lockInfo.DID, publicAccount, reason, mContext)) {
            RefreshUI RefreshUI;
            // Unlike the other refreshes, this one passes false as the second flag to SetStatus.
            RefreshUI = new RefreshUI("Client_Refresh", false);
            MyApp.handler_event_UI.post(RefreshUI);
            return SUCCESS;
        } else {
            return ABORT_ACTION;
        }
    }

    public synchronized Result selfBecomeGhost() {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {
            return null;
        }
        MyLog.d(TAG, "selfBecomeGhost");
        // Notifications are cancelled before the restart preparation, so none for the old account
        // remain visible.
        NotificationSender.cancel_all(mContext);
        OTA_Data_Process.Re_StartPrepare(true, mContext);
        return SUCCESS;
    }

    /**
     * The counts are only logged. The empty status code makes UpdateStatus set StatusPage to "".
     */
    public synchronized void eventsChanged(int total, int read) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {
            return;
        }
        MyLog.d(TAG, "eventsChanged, total = " + total + ", unread = " + read);
        RefreshUI test;
        test = new RefreshUI("", true);
        MyApp.handler_event_UI.post(test);
    }

    /**
     * No login check is made. A true return means the XML was written and the parameter list
     * reloaded.
     */
    public synchronized boolean updateModels(ModelUpdater updater) {
        ParamConvert Param_Convert = new ParamConvert(mContext);

        ContentValues Version_data = new ContentValues();
        // An empty where clause with null arguments updates every row of tbParam. The version is
        // set to -1 first, so a failed ServerWriteXml leaves -1 rather than the previous
        // timestamp.
        Version_data.put("XmlVersion", -1);
        Infos.singleton().W_db_Open("Update", "", null, mContext, false, Version_data, "tbParam");

        if (!Param_Convert.ServerWriteXml(updater)) {
            return false;
        }

        // The server timestamp is stored as the version only after the XML write succeeds.
        int TimeStamp = updater.getServerTimestamp();
        //save the latest parameter's verion
        ContentValues Version_data1 = new ContentValues();
        Version_data1.put("XmlVersion", TimeStamp);
        Infos.singleton().W_db_Open("Update", "", null, mContext, false, Version_data1, "tbParam");

        file_stream.writeText_continue("Info1", "sign.txt", "Before GetParam_List" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        // Reload the parameter list from the freshly written Xml.txt.
        Param_Convert.GetParam_List("Xml.txt", false);
        return true;
    }

    public synchronized Result checkApp(APK newest, String url) {
        // Throttle for the background: if the app is not in front and the last call was under
        // 30000 ms ago, the call is skipped but the timestamp is still reset. Calls at 0 s, 20 s
        // and 40 s run only the first, because each skip restarts the window. The first call ever
        // is never skipped, because the timestamp is still 0.
        if (!MyApp.IsFront && getTime_Minus > 0 && System.currentTimeMillis() - getTime_Minus < 30000) {
            getTime_Minus = System.currentTimeMillis();
            return null;
        }
        getTime_Minus = System.currentTimeMillis();
        if (!Infos.singleton().getLogin().equals("1")) {
            return null;
        }
        try {
            if (Infos.singleton().getLogin().equals("1") && Infos.singleton().isRegistered()) {
                if (newest != null && newest.version != null) {
                    // Every "n" is stripped from the version for the event text, while the
                    // comparison below uses the raw version string.
                    String VersionCode = newest.version.replace("n", "");
                    String description = newest.description;
                    if (!new Check_SpliterVersion(mContext).IsVersionSame(newest.version, MyApp.versionName, 2)) {
                        // An event is created only when the keeper reports a new app version, and
                        // only when the versions differ.
                        if (VisibleEventKeeper.singleton(MyApp.mContext).IsNewAppVersion()) {
                            new Event_NewApp(MyApp.mContext, VersionCode, description).saveAndRefreshUI();
                        }
                    }
                }
            }
            // Registered accounts clear their specific visible events and pending requests,
            // prepare the claim-lock step, query firmware, load the XML and check the cloud list.
            if (Infos.singleton().isRegistered()) {
                VisibleEventKeeper.singleton(mContext).deleteSpecificOperation();
                PendingRequestKeeper.singleton(mContext).delete_Pendding();
                ClaimLock.Prepare_ClaimLock(mContext, true);
                new Firmware_Query().ScreenFW_Lock();
                parameter_HardCode.getXml();
                //Check cloud list
                MyApp.CloudCentricCheck();
            }
            // Runs for any logged-in user, registered or not: it queues an account update request,
            // checks the login hash and starts the agent and account download.
            Request_UpdateAccount req_updateAccount = new Request_UpdateAccount(mContext);
            PendingRequestMaker.singleton(mContext).put(req_updateAccount);
            ScreenLock_LoginHash.CheckLoginHash();
            new GetAgent();
            new Down_Account().Download_Account();

        } catch (Exception ignored) {
        }
        return SUCCESS;
    }

    public synchronized Result gotUplinkData(Uplink uplink) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {
            return WRITING_FAILED;
        }
        MyLog.d(TAG, "gotUplinkData, id = " + uplink.id);
        // The refresh is posted whatever the outcome. A false outcome is reported as
        // WRITING_FAILED, not ABORT_ACTION.
        boolean result = DownLink_Response.UpdateDB_WifiResponse(uplink, mContext);
        RefreshUI test1;
        test1 = new RefreshUI("LogFinish", true);
        MyApp.handler_event_UI.post(test1);
        if (result) {
            return SUCCESS;
        } else {
            return WRITING_FAILED;
        }
    }

    public synchronized Downlink[] downlinkDataToSend() {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {
            return null;
        }
        MyLog.d(TAG, "downlinkDataToSend");
        // Returns whatever SendCommand builds; callers also receive null when the login check
        // fails.
        return comm_request.SendCommand(mContext);
    }

    public synchronized void downlinkDataResult(Downlink downlink, Result result) {
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1")) {
            return;
        }
        MyLog.d(TAG, "downlinkDataResult, " + result);
        // Only SUCCESS passes false. ABORT_ACTION, BECOME_GHOST, REQUEST_DATA_INVALID and
        // DelGateway pass true. Any other Result value leaves the request record untouched.
        switch (result) {
            case SUCCESS:
                comm_request.UpdateDB_WifiRequest(downlink, mContext, false);
                break;
            case ABORT_ACTION:
                comm_request.UpdateDB_WifiRequest(downlink, mContext, true);
                break;
            case BECOME_GHOST:
                comm_request.UpdateDB_WifiRequest(downlink, mContext, true);
                break;
            case REQUEST_DATA_INVALID:
                comm_request.UpdateDB_WifiRequest(downlink, mContext, true);
                break;
            case DelGateway:
                comm_request.UpdateDB_WifiRequest(downlink, mContext, true);
                // The gateway is also deleted locally, and the screen is refreshed only if the
                // current status page contains "GatewayAdd".
                GetParam_Parse.DelGatewayByGateway(downlink.gateway_id);
                if (QuaretorMain_1.StatusPage.contains("GatewayAdd")) {
                    RefreshUI test1;
                    test1 = new RefreshUI("Refresh", true);
                    MyApp.handler_event_UI.post(test1);
                }
                break;
        }
    }

    public synchronized void backupUploading() {
    }

    /**
     * Maps helper codes: null gives SUCCESS, "01" gives ABORT_ACTION, and any other string, such
     * as "02", gives WRITING_FAILED.
     */
    private Result toResult(String OTA_Result) {
        if (OTA_Result == null) {
            return SUCCESS;
        } else if (OTA_Result.equals("01")) {
            return ABORT_ACTION;
        } else {
            return WRITING_FAILED;
        }
    }

    private static void UpdateStatus(String page, boolean Check_UpdateDB) {
        // The page is set before SetStatus is called, so SetStatus reads the new value. Called
        // only from RefreshUI.run on the handler's thread.
        QuaretorMain_1.StatusPage = page;
        QuaretorMain_1.SetStatus(Check_UpdateDB);
    }

    /**
     * The parameter hides the field of the same name, so the caller's context starts the activity.
     * NowState is set to "closeMain" before the start.
     */
    private void initVariable(Context mContext) {
        Intent initVariable = new Intent(mContext, AppSetupActivity.class);
        MyApp.NowState = "closeMain";
        mContext.startActivity(initVariable);
    }

    /**
     * Shared retry task; using one instance lets removeCallbacks cancel an earlier pending retry.
     */
    private static Runnable dataA_temp_Count = new Runnable() {
        public void run() {
            Null_dataA_temp();
        }
    };

    /**
     * While QuaretorMain_1.UnderUpdate is true, the pending retry is removed and re-posted with a
     * 1000 ms delay, so at most one retry waits at a time. It keeps retrying each second until the
     * update ends, then clears the cache.
     */
    public static void Null_dataA_temp() {
        if (!QuaretorMain_1.UnderUpdate) {
            QuaretorActivity.dataA_temp = null;
        } else {
            MyApp.handler_event_UI.removeCallbacks(dataA_temp_Count);
            MyApp.handler_event_UI.postDelayed(dataA_temp_Count, 1000);
        }
    }

    /**
     * Carries a status code and a flag to UpdateStatus. Instances are posted to
     * MyApp.handler_event_UI so screen changes happen on that handler's thread.
     */
    public static class RefreshUI implements Runnable {
        private String StatusCode;
        private boolean UpdateDB;

        public RefreshUI(String SC, boolean UD) {
            StatusCode = SC;
            UpdateDB = UD;
        }

        public void run() {
            UpdateStatus(StatusCode, UpdateDB);
        }
    }
}
