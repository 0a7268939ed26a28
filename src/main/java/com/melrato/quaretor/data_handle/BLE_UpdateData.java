/*
 * Handles each BLE characteristic notification from a lock and runs a multi-step exchange as a
 * state machine keyed by the shared string GlobalVar.ActMode. UpdateBLE_Status appends fragments
 * to GlobalVar.Get_byte until the length announced in the first fragment's second byte, plus two,
 * is reached, then dispatches the complete frame on ActMode. Each branch parses the reply, queues
 * the next request in GlobalVar.Transfer_byte and sets the next ActMode, or clears ActMode so the
 * end-of-frame code disconnects. Continue_Sync, CheckIfSync, GetTID_Qty and OtherAction pick the
 * follow-up request, and firmware updates stream 192-byte blocks of a file in the downloads
 * directory at the block index the lock asks for. Static fields such as DID_Str, Response1,
 * ResponseDID, IsAdmin and the log counters carry the lock's identity and progress from one
 * notification to the next, so later steps depend on values set during the Pairing or Auth step.
 */
package com.melrato.quaretor.data_handle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.Message;

import org.apache.commons.io.IOUtils;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;
import quaretor.wifi.gateway.Gateway_List;
import quaretor.wifi.http.http_request;

import ble_test.Main_Test;

import com.melrato.quaretor.BluetoothLeService;
import com.melrato.quaretor.ByteWrape;
import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.ParseAdvertise;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.adjustProtocol.SyncData;
import com.melrato.quaretor.adjustProtocol.SyncData_007;
import com.melrato.quaretor.adjustProtocol.SyncData_08;
import com.melrato.quaretor.adjustProtocol.Sync_Flow;
import com.melrato.quaretor.adjustProtocol.adjust_protocol;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.data_handle.ble_protocal.ble_auth_after;
import com.melrato.quaretor.data_handle.ble_protocal.ble_known_card;
import com.melrato.quaretor.data_handle.ble_protocal.ble_pairing;
import com.melrato.quaretor.data_handle.ble_protocal.client_flow;
import com.melrato.quaretor.full_sync.Param_FullSync;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.a_DeleteableListInfo;
import com.melrato.ble.quaretor.FW_UpdateForm;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateLock;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import nfc.api.API_DB_Check_Write;
import nfc.api.API_General_Fun;
import nfc.api.GlobalVar;
import nfc.api.IsoDep_Interface;
import nfc.api.Log_Service;
import nfc.api.Sync_Response;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.api.notification.NotificationMM;

public class BLE_UpdateData {
    /**
     * Worked out in GetTID_Qty and again in the GetTID_Done step as stepGetLogQty, plus twice the
     * TID rows added since Auth, plus the gap between the lock's log serial number and the stored
     * one.
     */
    public static int GetLogQty = 0;// 要拿取幾筆
    /**
     * Lets CheckIfSync keep asking for more sync rounds; set back to true on every Auth frame and
     * set to false when the ten-second codelocks limit in CheckIfSync fires.
     */
    private static boolean goSync = true;
    /**
     * Log serial number taken from a single-packet sync reply by Sync_Response.Get_SN_Addr;
     * written to tbDeviceList.LogSN and subtracted from the stored value to count the logs still
     * to fetch.
     */
    private static int Device_response_LogSN;
    /**
     * Start time of the current series of sync rounds, recorded once per Auth while RecordTime is
     * true, and compared with the current time against the 10000 ms codelocks limit.
     */
    private static long getTime_goSync;
    /**
     * Number of 192-byte firmware blocks, rounded up, so a 1000-byte file gives 5 full blocks plus
     * 1 partial block, which makes 6.
     */
    public static int PackageQty = 0;
    /**
     * Block index the lock asks for next, read from bytes 32 and 33 of the firmware reply; block 0
     * is sent with customer code 0x00 and every later block with 0x01.
     */
    public static int NextSN_int = 0;
    /**
     * Payload length announced in byte 1 of a frame's first fragment; the frame is complete once
     * Get_byte holds exactly data_length + 2 bytes.
     */
    private static int data_length = 0;
    /**
     * Set from the byte at OffSet + 18 of a sync reply; zero means the reply fits in one packet,
     * and any other value, including a negative one from a byte of 0x80 or more, leads to another
     * sync round.
     */
    public static int ClientQty = 0;//紀錄要拿取幾組TID
    /**
     * Running total of the log counts reported by single-packet sync replies; set back to 0 if the
     * addition wraps below zero.
     */
    public static int stepGetLogQty = 0;
    /**
     * Read from the byte at OffSet + 19 of a single-packet sync reply, with a zero byte placed in
     * front of it before conversion.
     */
    private static int LogQty = 0;// DeviceQty=0 ,該組共需要返回幾筆
    /**
     * When false at the end of a frame the progress message is closed instead of refreshed; set
     * back to true after every complete frame.
     */
    public static boolean goUpdateMsg = true;
    private static boolean BlockMoliDB = false;
    public static int TapAgain = 0;
    /**
     * True until CheckIfSync has stored getTime_goSync for this session; set back to true on every
     * Auth frame.
     */
    private static boolean RecordTime = true;

    /**
     * Looked up from Infos for the DID in each Auth frame; chooses between the admin and client
     * branches and adds the FID filter in getDB_LogSN and in the LogSN update.
     */
    private static boolean IsAdmin;
    /**
     * Hex string of the lock's DID, taken from the Auth reply or returned by the pairing flow;
     * every later step uses it as the key for its database reads and writes.
     */
    private static String DID_Str = "";
    private static byte[] ResponseDID;
    /**
     * Response field of the Auth reply; handed to the builders of the later sync, password,
     * known-card, TID and OTA requests.
     */
    private static byte[] Response1;
    private static byte[] temp_get_byte;
    /**
     * Twice the tbPRC_TID row count at Auth time, the baseline for counting TID rows that later
     * steps add, since each row counts as two logs.
     */
    private static int Original_db_Log_Qty;
    /**
     * Two-byte count read at MimeType.length() + 88 and + 89 of the converted Auth reply; added to
     * the totals in GetTID_Qty.
     */
    private static int DeviceLeft_Log_Qty;
    public static int Total_Log_Qty;
    /**
     * Status marker compared with the byte at MimeType.length() + 3 of the converted Auth reply to
     * pick the TID flow for clients.
     */
    private static byte[] IsTID = new byte[]{0x0B};
    private static byte[] nowGetByte = null;
    /**
     * Converted reply of the last Sync_1 frame; kept because CheckIfSync and GetTID_Qty read it in
     * later steps, after nowGetByte has moved on.
     */
    public static byte[] tempSyncData = null;
    /**
     * Result of GetProperty_Result; the integer in its first element is taken as the TID count,
     * and a null or empty list counts as zero.
     */
    private static ArrayList<byte[]> TID_qty = null;
    /**
     * When true, a non-admin Auth frame goes down the sync path without the usual 02 01 or 02 08
     * status, and a finished Suspend_Client step goes on to an OTA update if one is pending.
     */
    public static boolean Continue_AR_Update = false;
    /**
     * Reply of the Register_Client step, kept for RegisterFinish_Result in the next step and
     * cleared after it.
     */
    private static byte[] tempRegisterData = null;
    /**
     * Reply of the Sync_GetTID_DataIn step, stored because GetTID_Result consumes it one
     * notification later, in the GetTID_Done step.
     */
    private static byte[] tempGetTID_Result;
    private static byte[][] Transfer_byte_Without;


    /**
     * Called for every notification. It first rebuilds the frame from fragments and only acts once
     * the frame is complete, then dispatches on GlobalVar.ActMode and finishes with shared code
     * that clears the buffer and either disconnects or goes on with the queued request.
     */
    public static void UpdateBLE_Status(final BluetoothGattCharacteristic characteristic, final BluetoothGatt mBluetoothGatt, final String ble_Comm, final String New_ble_Comm, final BluetoothAdapter mBluetoothAdapter, final String mServiceCharValue, final Context context, final ParseAdvertise.Advertise_Str mAdvertise_Str, final BluetoothLeService mBluetoothLeService) {
        byte[] char_data = characteristic.getValue();

        LogShow.Log_Show("Auth Check", "UpdateBLE_Status Start");
        BlockMoliDB = false;//防止sync時，將多餘的0xFF直接把molidb重新寫入

        file_stream.writeText_continue("Info", "log.txt", "write GlobalVar.MonitorCount: " + Integer.toString(GlobalVar.MonitorCount) + "\n", true);

        // Notifications are handled only while goFlow is set; ClearReturnStatus clears it, after
        // which later notifications are ignored.
        if (GlobalVar.goFlow) {
            // An empty notification is ignored without touching the partly built buffer.
            if (char_data == null || char_data.length == 0) {
                return;
            }
            byte[] tempByte;//先把舊值拿來，在組合上新的值
            // Appends this fragment to the bytes held so far; for example, a first fragment of 20
            // bytes whose byte 1 is 36 waits for 38 bytes, so an 18-byte second fragment completes
            // the frame.
            if (GlobalVar.Get_byte != null) {
                tempByte = GlobalVar.Get_byte;
                GlobalVar.Get_byte = new byte[tempByte.length + char_data.length];

                for (int i = 0; i < tempByte.length + char_data.length; i++) {
                    if (i < tempByte.length) {
                        GlobalVar.Get_byte[i] = tempByte[i];
                    } else {
                        GlobalVar.Get_byte[i] = char_data[i - tempByte.length];
                    }
                }
            } else {
                // A first fragment needs at least two bytes, because byte 1 holds the payload
                // length.
                if (char_data.length < 2) {
                    return;
                }
                GlobalVar.Get_byte = char_data;
                // Byte 1, with three zero bytes placed in front of it, is converted to the payload
                // length that the completeness check below uses.
                data_length = (int) String_Byte.BytesToInt(new byte[]{0x00, 0x00, 0x00, char_data[1]});
            }

            file_stream.writeText_continue("Info", "ble_Qty.txt", "GlobalVar.ActMode: " + GlobalVar.ActMode + "\n", true);
            // Called for every fragment with the buffer so far, before the completeness check, so
            // the pairing finish sees partial frames as well.
            if (GlobalVar.ActMode.equals("PairingFinish")) {
                new ble_pairing().PairingFinish(DID_Str, GlobalVar.Get_byte, context);
                return;
            }

            if (GlobalVar.ActMode.equals("Sync_1")) {
                try {
                    if (!GlobalVar.ble_Comm.equals("FW_Update")) {
                        // In Sync_1 mode, unless a firmware update runs, message 3 goes out for
                        // every fragment; with CloseClick false this only sends the message, and
                        // only for admins or Client_Sync.
                        CloseConnect_Msg(3, false, context);
                    }
                } catch (Exception e) {
                    new LogException(e);
                }
            }

            // Exact equality marks a complete frame; a buffer that grows past the announced length
            // is thrown away further down.
            if (GlobalVar.Get_byte.length == data_length + 2) {
                // Frames shorter than five bytes cannot hold the status bytes 2 to 4 that every
                // check below reads, so they are dropped.
                if (GlobalVar.Get_byte.length < 5) {
                    GlobalVar.Get_byte = null;
                    return;
                }
                // A pending follow-up command ends this session with a disconnect instead of
                // handling the frame.
                if (GlobalVar.New_ble_Comm != null && !GlobalVar.New_ble_Comm.equals("")) {
                    GlobalVar.ble_Done = true;
                    PureControl.getInstance(context).OnDisconnectClick("BLE_Update Extra_Sync");
                    return;
                }
                GlobalVar.ble_Done = true;
                LogShow.Log_Show("Auth Check", "Before nowCount: ");
                // Resets the counters that PureControl and GlobalVar keep for this connection now
                // that a full reply has arrived.
                PureControl.nowCount = 0;
                GlobalVar.MonitorCount = 0;

                nowGetByte = GlobalVar.Get_byte;

                GlobalVar.unlock_end = System.currentTimeMillis();
                file_stream.writeText_continue("Info1", "unlock_time.txt", "Unlock time: " + (GlobalVar.unlock_end - GlobalVar.unlock_start) + "\n", true);

                // An empty command means the automatic BLE test: report the response, then start
                // the next test cycle after ConnectCycleValue seconds.
                if (GlobalVar.ble_Comm.equals("")) {
                    Main_Test.RefreshUI_BLE_Test mRefreshUI_BLE_Test = new Main_Test.RefreshUI_BLE_Test("GetResponse", true);
                    Main_Test.mHandler_Status_BLE_Test.post(mRefreshUI_BLE_Test);
                    //作自動ＢＬＥ測試的話，開始執行
                    Main_Test.mHandler_KeepConnect_BLE_Test.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PureControl mPureControl = new PureControl(MyApp.mContext);
                            mPureControl.OnBLE_Test();
                        }
                    }, Main_Test.ConnectCycleValue * 1000);
                    return;
                }

                // Status bytes 00 02 10 stop further linking and end handling of this frame; any
                // other status allows other links to go on.
                if (nowGetByte[2] == 0x00 && nowGetByte[3] == 0x02 && nowGetByte[4] == 0x10) {
                    GlobalVar.Continue_Link = false;
                    return;
                } else {
                    GlobalVar.Continue_OtherLink = true;
                }


                // Status 01 02 03 hands control to PureControl.OnLargeClick and ends handling of
                // this frame.
                if (nowGetByte[2] == 0x01 && nowGetByte[3] == 0x02 && nowGetByte[4] == 0x03) {
                    PureControl mPureControl = new PureControl(context);
                    mPureControl.OnLargeClick(null);
                    return;
                } else if (nowGetByte[0] == (byte) 0xA2 && nowGetByte[1] == 0x03 && nowGetByte[2] == 0x0E) {
                    //檢查此電子錀是否被反鎖
                    new ble_auth_after().Denounced(ResponseDID, context);
                    // Byte 0 of 0xA2 with byte 1 of 0x03 and byte 2 of 0x0E reports the key as
                    // blocked, which the Denounced flow handles for the DID from the last Auth.
                    return;
                } else if (nowGetByte[0] == (byte) 0xA2 && nowGetByte[1] == 0x03 && nowGetByte[2] == 0x02 && GlobalVar.GoScan < 2) {
                    //Wrong protocol時，斷線後重新掃描
                    final String nowCom = GlobalVar.ble_Comm;
                    // A wrong-protocol reply (A2 03 02) while GoScan is below 2 disconnects, then
                    // after 3 s clears the globals and scans again for the same DID. The command
                    // is copied into nowCom first, so the new scan uses the command in effect now
                    // even after the globals are cleared.
                    PureControl.getInstance(context).OnDisconnectClick("Wtong Protocol");

                    Log_Service.mHandler_ScanBLE.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new ClearGlobal_Var();
                            PureControl.nowCount = 0;
                            GlobalVar.GoScan++;
                            GlobalVar.ManualLock = true;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                new AutoScan_21(true, GlobalVar.OpenLock_DID, nowCom);
                            } else {
                                new AutoScan(true, GlobalVar.OpenLock_DID, nowCom);
                            }
                        }
                    }, 3000);
                    return;
                } else if (nowGetByte[2] == 0x06 && (nowGetByte[3] != 0x05 && nowGetByte[4] != 0x06)) {
                    // Shows message 9 for a wrong card.
                    Show_Msg(9);//show wrong card

                    // With status 02 02 this ends the flow: it sends the temporary-denial
                    // notification, parses the auth finish, and clears goFlow and ActMode, so no
                    // dispatch branch below matches and the frame ends in the disconnect path.
                    if (nowGetByte[3] == 0x02 && nowGetByte[4] == 0x02) {
                        AutoNotify(true);
                        GlobalVar.ManualLock = false;
                        String_Byte.bytArrayToHex_Split(nowGetByte);
                        Auth_data.AuthFinish_Parsing(nowGetByte, new byte[]{0x00}, DID_Str, context);
                        ClearReturnStatus();
                    }
                }
                goUpdateMsg = true;

                file_stream.writeText_continue("Info", "ble_write.txt", "get all data: \n", true);

                GlobalVar.IncreaseSN = 0;//把增量的SN設為0
                file_stream.writeText_continue("Info", "IncreaseSN.txt", "GetAll Data:" + Integer.toString(GlobalVar.IncreaseSN) + "\n", true);
                // Dispatch on the current step; each branch reads this frame as the reply to the
                // request queued in the step before.
                if (GlobalVar.ActMode.equals("Pairing")) {
                    // DID_Str comes from the pairing flow here, because a Pairing frame is not
                    // parsed by AuthRespose.
                    DID_Str = new ble_pairing().PairingFlow(ble_Comm, mServiceCharValue, mAdvertise_Str, context, nowGetByte);
                } else if (GlobalVar.ActMode.equals("Auth") || GlobalVar.ActMode.equals("StartFW")) {
                    // Every new Auth starts a new sync series, so the CheckIfSync gate and its
                    // timer are reset.
                    goSync = true;
                    RecordTime = true;
                    SetGPS_Flag(false);//只是要判斷是否要做GPS位置判斷
                    try {
                        // Takes the Response and DID fields out of the Auth reply; every later
                        // step in this session uses them.
                        Response1 = IsoDep_Interface.AuthRespose(nowGetByte, "Response", false, context, true, true);
                        ResponseDID = IsoDep_Interface.AuthRespose(nowGetByte, "DID", false, context, true, true);
                        DID_Str = String_Byte.bytArrayToHex(ResponseDID);

                        IsAdmin = Infos.singleton().IsAdmin(DID_Str);

                        // Status 02 01 with byte 2 equal to 0x20 means the login has expired,
                        // whatever the role or command.
                        if (nowGetByte[3] == 0x02 && nowGetByte[4] == 0x01 && nowGetByte[2] == 0x20) {
                            new ble_auth_after().login_expire();
                        } else if (IsAdmin && (GlobalVar.ble_Comm.equals("Unlock") || GlobalVar.ble_Comm.equals("AutoUnlock"))) {
                            // Admin unlock: on status 02 01 or 02 08, byte 2 equal to 14 (0x0E)
                            // takes the blocked path and ends handling of this frame; otherwise
                            // the auth is finished with the parsed Response and DID.
                            if (nowGetByte[3] == 0x02 && (nowGetByte[4] == 0x01 || nowGetByte[4] == 0x08)) {
                                if (nowGetByte[2] == 14) {
                                    new ble_auth_after().Denounced(ResponseDID, context);
                                    return;
                                }

                                new ble_auth_after().Auth_Finish(Response1, ResponseDID, context);
                            }
                        } else if (nowGetByte[3] == 0x02 && nowGetByte[4] == 0x01 && nowGetByte[2] == 0x01) {
                            // Stops the whole sync when an unlock gets status 02 01 with byte 2
                            // equal to 0x01, which the flow treats as the wrong DID.
                            new ble_auth_after().WrongDID();//如果現階段，做Unlock指令，卻號入錯的ＤＩＤ，則整個ＳＹＮＣ停止
                            return;
                        } else if ((nowGetByte[3] == 0x02 && (nowGetByte[4] == 0x01 || nowGetByte[4] == 0x08)) || Continue_AR_Update) {

                            // Sync path for admins who are not unlocking and for clients: the
                            // fields are parsed again, and the frame is converted to the sync
                            // layout that the fixed offsets below index.
                            Response1 = IsoDep_Interface.AuthRespose(nowGetByte, "Response", false, context, true, true);
                            ResponseDID = IsoDep_Interface.AuthRespose(nowGetByte, "DID", false, context, true, true);
                            DID_Str = String_Byte.bytArrayToHex(IsoDep_Interface.AuthRespose(nowGetByte, "DID", false, context, true, true));
                            byte[] temp_SyncData = adjust_protocol.NFCtoBLE_Sync(nowGetByte);

                            // The remaining log count sits two bytes wide at MimeType.length() +
                            // 88 and + 89; for a MimeType of 10 characters that is bytes 98 and 99
                            // of the converted reply.
                            DeviceLeft_Log_Qty = (int) String_Byte.BytesToInt(new byte[]{0x00, 0x00, temp_SyncData[GlobalVar.MimeType.length() + 7 + 81], temp_SyncData[GlobalVar.MimeType.length() + 7 + 82]});
                            // Baseline for the TID rows that this session will add; see
                            // Original_db_Log_Qty.
                            Original_db_Log_Qty = getDB_TID(context) * 2;
                            // Database status for this DID; the client branches below test it in
                            // order: Client_Send_TID, then suspension, then OTA_Update, then the
                            // rest.
                            String Status = API_DB_Check_Write.Check_Status(ResponseDID, context);
                            IsAdmin = Infos.singleton().IsAdmin(DID_Str);
                            if (IsAdmin) {
                                if (nowGetByte[2] == 14) {
                                    new ble_auth_after().Denounced(ResponseDID, context);
                                    return;
                                }
                                // An admin whose lock is not blocked goes straight to a sync
                                // round.
                                Continue_Sync(context);//admin單純Sync
                            } else {
                                // The status byte at MimeType.length() + 3 equal to 0x0E marks a
                                // frozen lock for a client, which the client-list flow handles.
                                if (temp_SyncData[GlobalVar.MimeType.length() + 1 + 2] == (new byte[]{0x0e})[0]) {
                                    //電子鎖被凍結的管理則，檢查權碼，需由clientList DB顯示
                                    new ble_auth_after().Denounced_Client(context);
                                    return;
                                } else if (Status.equals("Client_Send_TID")) {
                                    // With TIDs to send, a status of 0x0B runs the TID flow and
                                    // 0x00 runs the normal-device path; a null result from that
                                    // path means no new Response, so the auth is finished with the
                                    // old one.
                                    if (temp_SyncData[GlobalVar.MimeType.length() + 1 + 2] == IsTID[0]) {
                                        new client_flow().IsTID_Flow(temp_SyncData, DID_Str, context);
                                    } else if (temp_SyncData[GlobalVar.MimeType.length() + 1 + 2] == 0x00) {
                                        GlobalVar.ble_Done = true;
                                        byte[] temp = new client_flow().ImTID_DeviceNormal(DID_Str, nowGetByte, context);
                                        if (temp != null) {
                                            Response1 = temp;
                                        } else {
                                            new ble_auth_after().Auth_Finish(Response1, ResponseDID, context);
                                        }
                                    }
                                } else if (API_DB_Check_Write.Check_ClientSuspend(DID_Str) != null) {
                                    // A suspension recorded for this client is restored before any
                                    // OTA or sync work.
                                    new client_flow().Suspend_Restore(Status, Response1, DID_Str);
                                } else if (Status.equals("OTA_Update")) {
                                    new client_flow().Update_OTA(temp_SyncData, Response1, DID_Str, context);
                                } else {
                                    // A TID marker with no pending TID request sends a client to
                                    // the frozen-lock flow; otherwise the command decides between
                                    // a sync round, CheckIfSync, or finishing the auth.
                                    if (temp_SyncData[GlobalVar.MimeType.length() + 1 + 2] == IsTID[0]) {
                                        new ble_auth_after().Denounced_Client(context);
                                        return;
                                    } else if (GlobalVar.ble_Comm.equals("Client_Sync")) {
                                        Continue_Sync(context);
                                    } else if (GlobalVar.ble_Comm.equals("Sync_1")) {
                                        CheckIfSync(tempSyncData, ble_Comm, context);
                                    } else {
                                        new ble_auth_after().Auth_Finish(Response1, ResponseDID, context);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {//这边的excption，表示根本没set好，所以整个sync要停
                        // Any exception during Auth shows message 49 for most commands, clears the
                        // command and disconnects, then logs the exception.
                        BLE_Exception();
                        new LogException(e);
                    }
                } else if (GlobalVar.ActMode.equals("AuthFinish")) {
                    // AuthFinish also closes out GPS unlock state, unlike the Auth step, which
                    // passes false.
                    SetGPS_Flag(true);
                    try {
                        if (nowGetByte[3] == 0x02 && (nowGetByte[4] == 0x02 || nowGetByte[4] == 0x01)) {
                            if (nowGetByte[4] == 0x02 && nowGetByte[2] != 0x01) {
                                // Status 02 02 with byte 2 other than 0x01 sends the unlock
                                // notification and, for unlock commands, the webhook POST.
                                AutoNotify(false);
                            }

                            if (nowGetByte[3] == 0x02 && nowGetByte[4] == 0x02 && nowGetByte[2] == 0x01) {
                                new ble_auth_after().Denounced_Client(context);
                                return;
                            } else {
                                if (IsAdmin) {
                                    // An admin lock found in LockMac is flagged in AdminSync, and
                                    // a silent sync of it is scheduled 2 s later; a DID not in the
                                    // list schedules nothing.
                                    GlobalVar.ble_Done = true;
                                    GlobalVar.Sync_silent = DID_Str;
                                    int i = MyApp.LockMac.DID_Str.indexOf(DID_Str);
                                    if (i > -1) {
                                        MyApp.LockMac.AdminSync.set(i, 1);
                                        AdminSync mAdminSync = new AdminSync(DID_Str);
                                        Log_Service.mHandler_ClientSync.postDelayed(mAdminSync, 2000);
                                    }
                                } else {
                                    Auth_data.AuthFinish_Parsing(nowGetByte, new byte[]{0x00}, DID_Str, context);
                                }
                            }
                        }
                        // Clearing ActMode ends the session once the end-of-frame code runs, even
                        // when no status branch matched.
                        GlobalVar.ActMode = "";
                    } catch (Exception e) {
                        BLE_Exception();
                        new LogException(e);
                    }
                } else if (GlobalVar.ActMode.equals("Sync_1")) {
                    if (GlobalVar.ble_Comm.equals("Unlock") || GlobalVar.ble_Comm.equals("AutoUnlock")) {
                        // For unlock commands the dialog is closed and the connection cleared as
                        // soon as the sync reply arrives.
                        CloseConnect_Msg(3, true, context);
                    }

                    file_stream.writeText_continue("Info1", "UnlockTime.txt", "Unlock Done: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                    // Status 05 0E or 05 03 runs the second sync stage, using the protocol-7
                    // variant when DeviceProtocol is 7 or higher.
                    if (nowGetByte[3] == 0x05 && (nowGetByte[4] == 0x0e || nowGetByte[4] == 0x03)) {
                        if (GlobalVar.DeviceProtocol >= 7) {
                            SyncData_007.Sync_2nd(DID_Str, context);
                        } else {
                            SyncData.Sync_2nd(DID_Str, context);
                        }
                    }

                    byte[] temp_SyncData = adjust_protocol.NFCtoBLE_Sync(nowGetByte);
                    tempSyncData = temp_SyncData;
                    if (temp_SyncData != null) {
                        // Firmware commands skip log handling: a low-battery flag shows message 89
                        // and stops, otherwise the first firmware request is queued and the step
                        // moves to FW_First.
                        if (GlobalVar.ble_Comm.equals("FW_Update") || GlobalVar.ble_Comm.equals("Command_FW_Keep")) {
                            if (Infos.singleton().getBatt_Low(DID_Str).equals("1")) {
                                Show_Msg(89);
                                return;
                            }

                            byte[] firmware = FW_Update(DID_Str);
                            GlobalVar.Transfer_byte = ByteWrape.BLE_Send(firmware);
                            GlobalVar.ActMode = "FW_First";
                        } else {
                            // Read as a signed Java byte, so 0x80 becomes -128, which is not zero
                            // and therefore counts as a multi-packet reply.
                            ClientQty = temp_SyncData[GlobalVar.OffSet + 18];// 紀錄要在收幾次Log
                            file_stream.writeText_continue("Info", "ble_Qty.txt", "ClientQty=0, GetLogQty: " + Integer.toString(GetLogQty) + "\n", true);

                            Sync_Flow.Sync_FlowAdjust(temp_SyncData, ResponseDID, Device_response_LogSN, ClientQty, context);

                            if (ClientQty == 0) {//單次封包就結束
                                Device_response_LogSN = Sync_Response.Get_SN_Addr(temp_SyncData);
                                LogQty = String_Byte.convertByteToInt(new byte[]{0x00, temp_SyncData[GlobalVar.OffSet + 19]});

                                // Only a positive count is added; for example, replies of 5 and
                                // then 7 bring stepGetLogQty to 12.
                                if (LogQty > 0) {
                                    stepGetLogQty += LogQty;
                                    if (stepGetLogQty < 0) {
                                        stepGetLogQty = 0;
                                    }

                                    // The new LogSN is stored only when positive; admin rows are
                                    // matched on DID and FID, client rows on DID alone.
                                    if (Device_response_LogSN > 0) {
                                        ContentValues mContentValues = new ContentValues();
                                        mContentValues.put("LogSN", Integer.toString(Device_response_LogSN));

                                        if (IsAdmin) {
                                            Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, Infos.singleton().getFid()}, context, false, mContentValues, "tbDeviceList");
                                        } else {
                                            Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{DID_Str}, context, false, mContentValues, "tbDeviceList");
                                        }
                                    }
                                }

                                /*如果有updata的需求則做Updata*/
                                if (API_DB_Check_Write.Check_ContinueSync(DID_Str, context)) {
                                    // A sync round runs when the database asks for one; the
                                    // follow-up request that the checks below select is queued
                                    // next.
                                    Continue_Sync(context);
                                }

                                // Pending work is checked in a fixed order, and only the first
                                // match is queued: password, known card, parameters, Client_Sync,
                                // and finally the TID count query.
                                if (API_DB_Check_Write.Check_AddPassword(DID_Str, context)) {
                                    //-----檢查有沒有現況密碼的寫入要求, 有再做chip 處理並傳送-----
                                    byte[] tempData;
                                    // Protocol 10 and later encrypt the password request with the
                                    // Auth Response; earlier protocols send it without encryption.
                                    if (GlobalVar.DeviceProtocol >= 10) {
                                        tempData = a_Password_BLE_way.Password_BLE_In_Encrypt(Response1, a_Password_BLE_way.temp_Password, DID_Str, context, false);
                                    } else {
                                        tempData = a_Password_BLE_way.Password_BLE_In(a_Password_BLE_way.temp_Password, DID_Str, context, false);
                                    }

                                    // The pending password is used once and cleared.
                                    a_Password_BLE_way.temp_Password = null;
                                    byte[][] Transfer_byte = ByteWrape.BLE_Send(tempData);
                                    GlobalVar.ActMode = "Password_Done";
                                    GlobalVar.Transfer_byte = Transfer_byte;
                                } else if (API_DB_Check_Write.Check_KnownCard(DID_Str)) {
                                    //-----檢查有沒有現況卡片的寫入要求, 有再做chip 處理並傳送-----
                                    byte[] tempData = null;
                                    // Only protocol 9 and later build a known-card request.
                                    if (GlobalVar.DeviceProtocol >= 9) {
                                        tempData = new ble_known_card().pass_known_card(Response1, DID_Str, context);
                                    }
                                    byte[][] Transfer_byte = ByteWrape.BLE_Send(tempData);
                                    GlobalVar.ActMode = "KnownCard_Done";
                                    GlobalVar.Transfer_byte = Transfer_byte;
                                } else if (API_DB_Check_Write.Check_Param(DID_Str, context)) {
                                    //-----檢查ModalParam有沒有set值-----
                                    byte[] tempData = a_API_SetProperty.SetProperty(DID_Str, context, false);
                                    // The parameter request is answered in the Sync_1_SetProperty
                                    // step.
                                    GlobalVar.ActMode = "Sync_1_SetProperty";
                                    byte[][] Transfer_byte_temp = ByteWrape.BLE_Send(tempData);
                                    GlobalVar.Transfer_byte = Transfer_byte_temp;

                                    // When a gateway UID is stored for this lock, the lock is also
                                    // added to that gateway over Wi-Fi.
                                    String Gateway_UID = API_DB_Check_Write.Check_Gateway(DID_Str);
                                    if (!Gateway_UID.equals("")) {
                                        new Wifi_Sync().Wifi_AddLock_Gateway(DID_Str, "", null, Gateway_UID, context);
                                    }
                                } else if (GlobalVar.ble_Comm.equals("Client_Sync")) {
                                    CheckIfSync(tempSyncData, ble_Comm, context);
                                } else {
                                    //取得TID Qty
                                    byte[] temp = a_API_SetProperty.GetProperty(DID_Str, false, "", context, false);
                                    // Asks for the properties that hold the TID count; the reply
                                    // is handled in Sync_1_GetProperty.
                                    GlobalVar.ActMode = "Sync_1_GetProperty";
                                    byte[][] Transfer_byte_temp = ByteWrape.BLE_Send(temp);
                                    GlobalVar.Transfer_byte = Transfer_byte_temp;
                                }
                            } else {//多次封包要求
                                // A multi-packet reply asks for the next packet at once instead of
                                // moving on to follow-up work.
                                Continue_Sync(context);
                            }
                        }
                    }
                } else if (GlobalVar.ActMode.equals("Password_Done")) {
                    // The reply is checked against the stored log serial number; while more
                    // passwords wait, another sync round is queued, otherwise the step stays
                    // Password_Done and the exchange continues.
                    int tempDB_Sn = getDB_LogSN(Infos.singleton().getFid(), IsAdmin, context);
                    a_Passwrd_Client.Pass_Response(Response1, ResponseDID, tempDB_Sn, nowGetByte, context, nowGetByte);

                    if (API_DB_Check_Write.Check_AddPassword(DID_Str, context)) {
                        Continue_Sync(context);
                    } else {
                        GlobalVar.ActMode = "Password_Done";
                    }

                } else if (GlobalVar.ActMode.equals("KnownCard_Done")) {
                    // Same pattern as Password_Done, for known cards.
                    int tempDB_Sn = getDB_LogSN(Infos.singleton().getFid(), IsAdmin, context);
                    new ble_known_card().KnownCard_Response(Response1, ResponseDID, tempDB_Sn, nowGetByte, context);

                    if (API_DB_Check_Write.Check_KnownCard(DID_Str)) {
                        Continue_Sync(context);
                    } else {
                        GlobalVar.ActMode = "KnownCard_Done";
                    }
                } else if (GlobalVar.ActMode.equals("Sync_1_GetProperty")) {
                    file_stream.writeText_continue("Info1", "UnlockTime.txt", "Unlock Done: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                    // Stores the TID count, works out the log totals from the saved Sync_1 reply,
                    // then asks for the first TID block.
                    TID_qty = a_API_SetProperty.GetProperty_Result(adjust_protocol.NFCtoBLE_Sync(nowGetByte), DID_Str, false, "", context);
                    GetTID_Qty(tempSyncData, DID_Str, context);
                    //取得TID
                    byte[] temp = a_PRC_GetTID.GetTID_DataIN(Response1);
                    GlobalVar.Transfer_byte = ByteWrape.BLE_Send(temp);
                    GlobalVar.ActMode = "Sync_GetTID_DataIn";
                    // A diagnostic read cancels the pending diagnose clear timer and moves the
                    // gateway diagnosis to stage 2.
                    if (GlobalVar.ble_Comm.equals("Diagnose_Read")) {
                        a_DeleteableListInfo.handler_Timing_Diagnose.removeCallbacks(a_DeleteableListInfo.timer_ClearDiagnose);
                        a_DeleteableListInfo.StartGW_Diagnose(2);
                    }
                } else if (GlobalVar.ActMode.equals("Sync_1_SetProperty")) {
                    // Byte 2 equal to zero means the parameters were accepted; any other value
                    // ends the session.
                    if (nowGetByte[2] == 0x00) {
                        new LogShow().Log_Show_Warm("Sync_1_SetProperty", "nowGetByte[2]");
                        // Diagnose_Only records the diagnose mode, restores the command, marks the
                        // parameters as synced, starts diagnose stage 1 with a 180000 ms clear
                        // timer, tests the internet over Wi-Fi and closes; the return skips the
                        // shared end-of-frame code.
                        if (GlobalVar.ble_Comm.equals("Diagnose_Only")) {
                            //設定diagnose log秒數
                            GlobalVar.ble_Diagnos = "Diagnose_Only";

                            GlobalVar.ble_Comm = ble_Comm;
                            CoreDB.RefreshUI mRefreshUI = new CoreDB.RefreshUI("WifiScan", true);
                            MyApp.handler_event_UI.post(mRefreshUI);

                            GlobalVar.ActMode = "";
                            ContentValues mContentValues = new ContentValues();
                            mContentValues.put("ParamSync", "0");
                            Infos.singleton().W_db_Open("Update", "DID_Str= ? ", new String[]{DID_Str}, context, false, mContentValues, "tbModalParam");

                            a_DeleteableListInfo.StartGW_Diagnose(1);
                            a_DeleteableListInfo.handler_Timing_Diagnose.postDelayed(a_DeleteableListInfo.timer_ClearDiagnose, 180000);

                            new Wifi_Sync().Wifi_TEST_INTERNET(DID_Str, "", null, context);
                            CloseConnect_Msg(2, true, context);
                            return;
                        } else {
                            //把Property Sync狀況更新
                            new Param_FullSync().GetParam(DID_Str);

                            //完成Set property的動作
                            a_API_SetProperty.SetProperty_Result(adjust_protocol.NFCtoBLE_Sync(nowGetByte), DID_Str, context);

                            //取得TID Qty
                            byte[] temp = a_API_SetProperty.GetProperty(DID_Str, false, "", context, false);
                            // After the parameters are applied, the flow goes on to the TID count
                            // query, the same as the Sync_1 default branch.
                            GlobalVar.ActMode = "Sync_1_GetProperty";
                            byte[][] Transfer_byte_temp = ByteWrape.BLE_Send(temp);
                            GlobalVar.Transfer_byte = Transfer_byte_temp;
                        }
                    } else {
                        GlobalVar.ActMode = "";
                    }
                } else if (GlobalVar.ActMode.equals("Sync_GetTID_DataIn")) {
                    // Saved because the next step, GetTID_Done, needs this reply after nowGetByte
                    // has been replaced.
                    tempGetTID_Result = adjust_protocol.NFCtoBLE_Sync(nowGetByte);
                    byte[] tempFinishDataIn = a_PRC_GetTID.GetTID_FinishDataIn(tempGetTID_Result);
                    // A non-null finish request means a TID block must be confirmed; null means no
                    // TIDs are left, so CheckIfSync decides whether to sync again.
                    if (tempFinishDataIn != null) {
                        byte[][] Transfer_byte_temp = ByteWrape.BLE_Send(tempFinishDataIn);
                        GlobalVar.Transfer_byte = Transfer_byte_temp;
                        GlobalVar.ActMode = "GetTID_Done";
                    } else {
                        CheckIfSync(tempSyncData, ble_Comm, context);//檢查是否要做同步
                    }
                } else if (GlobalVar.ActMode.equals("GetTID_Done")) {
                    adjust_protocol.NFCtoBLE_Sync(nowGetByte);
                    // Applies the TID block saved in the step before, once the lock has confirmed
                    // it.
                    a_PRC_GetTID.GetTID_Result(tempGetTID_Result, ResponseDID, context);
                    int temp_LogSN = getDB_LogSN(Infos.singleton().getFid(), IsAdmin, context);

                    int NowTID = getDB_TID(context);

                    // For example, stepGetLogQty 3, 5 TID rows now, a baseline of 6, a device
                    // LogSN of 120 and a stored LogSN of 110 give 3 + (10 - 6) + 10 = 17.
                    GetLogQty = stepGetLogQty + ((NowTID * 2 - Original_db_Log_Qty) + (Device_response_LogSN - temp_LogSN));
                    //取得TID Next
                    byte[] temp = a_PRC_GetTID.GetTID_DataIN(Response1);
                    GlobalVar.Transfer_byte = ByteWrape.BLE_Send(temp);
                    GlobalVar.ActMode = "Sync_GetTID_DataIn";

                    GoUpdate_Msg();
                } else if (GlobalVar.ActMode.equals("Register_Client")) {
                    // Status 04 04 means registration succeeded; byte 2 equal to 0x0E stores the
                    // result but ends without the finish request.
                    if (nowGetByte[3] == (byte) 0x04 && nowGetByte[4] == (byte) 0x04) {//成功
                        tempRegisterData = adjust_protocol.NFCtoBLE_Sync(nowGetByte);
                        GlobalVar.ErrorStatus = Client_Register.Register_TempData(tempRegisterData, DID_Str, context);

                        if (nowGetByte[2] != 0x0E) {
                            byte[] tempFinish = Client_Register.RegisterFinish_In(DID_Str);
                            byte[][] Transfer_byte = ByteWrape.BLE_Send(tempFinish);
                            GlobalVar.Transfer_byte = Transfer_byte;
                            GlobalVar.ActMode = "Register_Finish";
                        } else {
                            GlobalVar.ActMode = "";
                        }
                    }
                } else if (GlobalVar.ActMode.equals("Register_Finish")) {
                    // Status 04 05 or 04 09 is the successful finish; the saved registration data
                    // is used and then cleared.
                    if (nowGetByte[3] == (byte) 0x04 && (nowGetByte[4] == (byte) 0x05 || nowGetByte[4] == (byte) 0x09)) {//成功
                        byte[] temp_SyncData = adjust_protocol.NFCtoBLE_Sync(nowGetByte);
                        GlobalVar.ErrorStatus = Client_Register.RegisterFinish_Result(temp_SyncData, tempRegisterData, DID_Str, context);
                        tempRegisterData = null;//reset

                        GlobalVar.ActMode = "";
                    }
                } else if (GlobalVar.ActMode.equals("Update_Client")) {
                    // Status 04 06 or 04 0A means the access update was applied; the session then
                    // ends.
                    if (nowGetByte[3] == (byte) 0x04 && (nowGetByte[4] == (byte) 0x06 || nowGetByte[4] == (byte) 0x0A)) {//成功
                        byte[] temp_SyncData = adjust_protocol.NFCtoBLE_Sync(nowGetByte);
                        GlobalVar.ErrorStatus = Client_Register.Update_Finish(temp_SyncData, DID_Str, context);

                        GlobalVar.ActMode = "";
                    }
                } else if (GlobalVar.ActMode.equals("Suspend_Client")) {
                    // Status 04 with byte 2 zero and byte 4 equal to 0x08 or 0x0B means the
                    // suspension took effect; the lock name is stored, and for clients the
                    // SuspendSync mark is cleared.
                    if (nowGetByte[3] == (byte) 0x04 && nowGetByte[2] == 0) {
                        if (nowGetByte[4] == 0x08 || nowGetByte[4] == 0x0B) {//成功
                            //Suspend成功下做的動作
                            byte[] temp_SyncData = adjust_protocol.NFCtoBLE_Sync(nowGetByte);
                            API_General_Fun.GetAdminLockNM(temp_SyncData, DID_Str, context, false, true, "", "");
                            if (!IsAdmin) {
                                ContentValues mContentValues = new ContentValues();
                                mContentValues.put("SuspendSync", "0");
                                Infos.singleton().W_db_Open("Update", "DID_Str= ? ", new String[]{DID_Str}, context, false, mContentValues, "tbClientList");
                            }
                        }
                    }
                    // The AR flag is used once: when the database status is OTA_Update, the access
                    // update request is queued, otherwise the session ends.
                    if (Continue_AR_Update) {
                        Continue_AR_Update = false;
                        byte[] temp = adjust_protocol.NFCtoBLE_Sync(nowGetByte);
                        try {
                            String Status = API_DB_Check_Write.Check_Status(ResponseDID, context);
                            if (Status.equals("OTA_Update")) {
                                byte[] tempOTA_Update = Client_Register.UpdateAccessDataIn(temp, Response1, DID_Str, context);
                                GlobalVar.ActMode = "Update_Client";
                                byte[][] Transfer_byte_temp = ByteWrape.BLE_Send(tempOTA_Update);
                                GlobalVar.Transfer_byte = Transfer_byte_temp;
                            } else {
                                GlobalVar.ActMode = "";
                            }
                        } catch (Exception e) {
                            new LogException(e);
                        }
                    } else {
                        GlobalVar.ActMode = "";
                    }
                } else if (GlobalVar.ActMode.equals("FW_First")) {
                    // Sends the first block the lock asks for; the IsHead flag only shows up in
                    // the log line inside FW_GetResponse.
                    byte[] temp_SyncData = adjust_protocol.NFCtoBLE_Sync(nowGetByte);
                    byte[] DataIn_FW;
                    if (GlobalVar.ble_Comm.equals("Command_FW_Keep")) {
                        DataIn_FW = FW_GetResponse(temp_SyncData, false);
                    } else {
                        DataIn_FW = FW_GetResponse(temp_SyncData, true);
                    }
                    byte[][] Transfer_byte = ByteWrape.BLE_Send(DataIn_FW);
                    GlobalVar.Transfer_byte = Transfer_byte;
                    GlobalVar.ActMode = "FW_Run";
                } else if (GlobalVar.ActMode.equals("FW_Continue") || GlobalVar.ActMode.equals("FW_Run")) {
                    file_stream.writeText_continue("Info", "ble_write.txt", "FW_getNotify_Str: " + String_Byte.bytArrayToHex_Split(nowGetByte) + "\n", true);
                    byte[] temp_SyncData = adjust_protocol.NFCtoBLE_Sync(nowGetByte);
                    // Each reply asks for the next block; a null result means the lock reported
                    // completion or the file could not be read, which clears ActMode and ends the
                    // session.
                    byte[] DataIn_FW = FW_GetResponse(temp_SyncData, false);
                    if (DataIn_FW != null)
                        GlobalVar.Transfer_byte = ByteWrape.BLE_Send(DataIn_FW);
                    GlobalVar.ActMode = DataIn_FW == null ? "" : "FW_Continue";
                } else if (GlobalVar.ActMode.equals("ChangeNM_Result")) {
                    // Byte 2 equal to zero confirms the user-name change; the mark is cleared and
                    // OtherAction may queue the next pending name change.
                    if (nowGetByte[2] == 0) {
                        API_DB_Check_Write.SetDB_Mark("tbDeviceList", "UR_NM_Sync", "0", DID_Str, context);
                        GlobalVar.ErrorStatus = "ChangeNM_OK";
                        GlobalVar.ActMode = "";
                        OtherAction(API_DB_Check_Write.Check_Status(ResponseDID, context), DID_Str, context);
                    }
                } else if (GlobalVar.ActMode.equals("ChangeLockNM_Result")) {
                    // On a confirmed lock-name change, a Request_UpdateLock with the stored lock
                    // name and firmware version is queued for the server before OtherAction runs.
                    if (nowGetByte[2] == 0) {
                        API_DB_Check_Write.SetDB_Mark("tbDeviceList", "LockNM_Sync", "0", DID_Str, context);
                        GlobalVar.ErrorStatus = "LockNM_OK";
                        GlobalVar.ActMode = "";
                        String FW_Version = Infos.singleton().getFW_Version(DID_Str);
                        String old_LockNM = Infos.singleton(context).getLockNameByDID(DID_Str);
                        Request_UpdateLock request_updateLock_command = new Request_UpdateLock(context, DID_Str, new String(old_LockNM), FW_Version);
                        PendingRequestMaker.singleton(context).put(request_updateLock_command);
                        OtherAction(API_DB_Check_Write.Check_Status(ResponseDID, context), DID_Str, context);
                    }
                }

                file_stream.writeText_continue("Info", "ble_write.txt", "getNotify_Str: " + String_Byte.bytArrayToHex_Split(nowGetByte) + "\n", true);
                // Some statuses end the session whatever step the branch above set; status 02 02
                // with a non-zero byte 2 is a rejected authorization.
                if (nowGetByte[3] != 0x04 && nowGetByte[4] != 0x01 && nowGetByte[2] == 0x01) {
                    GlobalVar.ActMode = "";
                } else if (nowGetByte[3] == 0x02 && nowGetByte[4] == 0x02 && nowGetByte[2] != 0x00) {
                    //Reject wrong authorication
                    GlobalVar.ActMode = "";
                }

                // The buffer is cleared so the next notification starts a new frame; the finished
                // frame stays in temp_get_byte.
                temp_get_byte = nowGetByte;
                GlobalVar.Get_byte = null;
                // With no next step, the connection is closed except for Sync_Wifi, AddMode,
                // Diagnose_Only and commands containing a colon, which keep it open.
                if (GlobalVar.ActMode.equals("")) {
                    file_stream.writeText_continue("Info", "ble_write.txt", "get all data, Disconnect \n", true);
                    if (!GlobalVar.ble_Comm.equals("Sync_Wifi") && !GlobalVar.ble_Comm.contains(":") && !GlobalVar.ble_Comm.equals("AddMode") && !GlobalVar.ble_Comm.equals("Diagnose_Only")) {
                        //所有動作做完，就disconnect
                        CloseConnect_Msg(2, true, context);
                    }
                } else {//要繼續傳送
                    // With a next step, GetBLE_Service is called on the pairing service and
                    // characteristic to go on with the exchange; firmware steps also post message
                    // 42.
                    if (GlobalVar.ActMode.equals("FW_Continue") || GlobalVar.ActMode.equals("FW_Run")) {
                        GetBLE_Service.BLE_Service_Without_Single(BluetoothLeService.UUID_Pair_Service, BluetoothLeService.UUID_Pair_Characteristic, mBluetoothLeService);
                        FW_Msg();
                    } else {
                        GetBLE_Service.BLE_Service_Without_Single(BluetoothLeService.UUID_Pair_Service, BluetoothLeService.UUID_Pair_Characteristic, mBluetoothLeService);
                    }
                }
                // Message 3 refreshes the progress view after every frame unless the command is
                // Command_IPA.
                if (!goUpdateMsg) {
                    LogShow.Log_Show("Auth Check", "CloseMsg(), if(! goUpdateMsg) ");
                    MyHandler.CloseMsg();
                } else if (!GlobalVar.ble_Comm.equals("Command_IPA")) {
                    GoUpdate_Msg();
                }
                goUpdateMsg = true;
            } else if (GlobalVar.Get_byte.length > data_length + 2) {
                GlobalVar.Get_byte = null;
            }
        }
    }

    /**
     * Ends the session for the UI: with CloseClick it sets EverRun and clears all connection state
     * through PureControl, then, for admins or Client_Sync and unless the status is Delete_Client,
     * sends message sms. Command_IPA clears again, blocks the calling thread for 4 s and sends
     * message 10 instead.
     */
    public static void CloseConnect_Msg(int sms, boolean CloseClick, Context context) {
        if (!GlobalVar.ble_Comm.equals("Unlock") && !GlobalVar.ble_Comm.equals("AutoUnlock")) {
            GlobalVar.Re_Connecting.contains("Unlock");
        }

        if (CloseClick) {
            GlobalVar.EverRun = true;
            PureControl mPureControl = PureControl.getInstance(context);
            mPureControl.AllClear("CloseConnect_Msg");

            if (GlobalVar.ErrorStatus.equals("Delete_Client")) {
                String LockNM = Infos.singleton(context).getLockNameByDID(DID_Str);
                byte[] temp_byte = String_Byte.HextoByteArray(DID_Str);
            }
            file_stream.writeText_continue("Info", "ble_write.txt", "get all data, mBluetoothGatt close connect\n", true);
        }

        if (IsAdmin || GlobalVar.ble_Comm.equals("Client_Sync")) {
            if (!GlobalVar.ErrorStatus.equals("Delete_Client")) {
                Message msg = new Message();
                msg.what = sms;

                if (GlobalVar.ble_Comm.equals("Command_IPA")) {
                    PureControl mPureControl = PureControl.getInstance(context);
                    mPureControl.AllClear("CloseConnect_Msg:" + Integer.toString(sms));
                    try {
                        Thread.sleep(4000);
                    } catch (Exception e) {
                    }
                    msg.what = 10;
                }

                QuaretorMain_1.mMsg = MyHandler.getInstance();
                QuaretorMain_1.mMsg.sendMessage(msg);
            }
        }
    }

    /**
     * Posts message 3, which refreshes the progress view, and writes a line to the debug log.
     */
    public static void GoUpdate_Msg() {
        Message msg = new Message();
        msg.what = 3;

        QuaretorMain_1.mMsg = MyHandler.getInstance();
        QuaretorMain_1.mMsg.sendMessage(msg);
        file_stream.writeText_continue("Info", "ble_write.txt", "Update Msg\n", true);
    }

    /**
     * Posts message 42 on every firmware step that continues.
     */
    private static void FW_Msg() {
        Message msg = new Message();
        msg.what = 42;
        QuaretorMain_1.mMsg = MyHandler.getInstance();
        QuaretorMain_1.mMsg.sendMessage(msg);
    }

    /**
     * Works out the log totals after the TID count query. When OffSet + 18 is zero, Total_Log_Qty
     * is the TID count times 2 plus DeviceLeft_Log_Qty; otherwise it is that byte times 2 plus 128
     * plus DeviceLeft_Log_Qty, so a byte of 3 with 10 left gives 6 + 128 + 10 = 144.
     */
    private static void GetTID_Qty(final byte[] temp_SyncData, final String DID_Str, final Context context) {
        int TID_size = 0;
        if (TID_qty == null || TID_qty.size() == 0) {//沒有值
            TID_size = 0;
        } else {
            TID_size = (int) String_Byte.BytesToInt(TID_qty.get(0));
        }
        int db_Size = getDB_TID(context);

        // A single-packet reply also refreshes the device LogSN and LogQty from this reply.
        if (temp_SyncData[GlobalVar.OffSet + 18] == 0) {
            Device_response_LogSN = Sync_Response.Get_SN_Addr(temp_SyncData);
            LogQty = String_Byte.convertByteToInt(new byte[]{0x00, temp_SyncData[GlobalVar.OffSet + 19]});

            Total_Log_Qty = TID_size * 2 + DeviceLeft_Log_Qty;
        } else {
            Total_Log_Qty = temp_SyncData[GlobalVar.OffSet + 18] * 2 + 128 + DeviceLeft_Log_Qty;//多筆的時候，按128筆
        }

        int temp_LogSN = getDB_LogSN(Infos.singleton().getFid(), IsAdmin, context);
        // With no TIDs, only the serial number gap is added to stepGetLogQty; otherwise the TID
        // rows added since Auth, times two, are added as well.
        if (TID_size == 0) {
            GetLogQty = stepGetLogQty + (Device_response_LogSN - temp_LogSN);
        } else {
            GetLogQty = stepGetLogQty + (db_Size * 2 - Original_db_Log_Qty) + (Device_response_LogSN - temp_LogSN);
        }
    }

    /**
     * Queues one pending name change and returns true; ChangeNM_Sync and Lock_User_Sync both send
     * the stored user name, and ChangeLock_Sync sends the selected device name. Any other status
     * clears the four access, FPIN and delete sync marks for the DID and returns false.
     */
    private static boolean OtherAction(String Status, String mmDID_Str, Context context) {
        String stdHolderUserName = Infos.singleton(context).getUserName();
        if (Status.equals("ChangeNM_Sync")) {//change name
            byte[] Send_type = a_ChangeName.Admin_ChangeNM(stdHolderUserName.getBytes(), mmDID_Str, context);
            byte[][] Transfer_byte = ByteWrape.BLE_Send(Send_type);
            GlobalVar.Transfer_byte = Transfer_byte;
            GlobalVar.ActMode = "ChangeNM_Result";
            return true;
        } else if (Status.equals("ChangeLock_Sync")) {//change Lock name
            byte[] Send_type = a_ChangeName.Admin_ChangeLockNM(GlobalVar.SelectDeviceNM.getBytes(), mmDID_Str, context);
            byte[][] Transfer_byte = ByteWrape.BLE_Send(Send_type);
            GlobalVar.Transfer_byte = Transfer_byte;
            GlobalVar.ActMode = "ChangeLockNM_Result";
            return true;
        } else if (Status.equals("Lock_User_Sync")) {//change name
            byte[] Send_type = a_ChangeName.Admin_ChangeNM(stdHolderUserName.getBytes(), mmDID_Str, context);
            byte[][] Transfer_byte = ByteWrape.BLE_Send(Send_type);
            GlobalVar.Transfer_byte = Transfer_byte;
            GlobalVar.ActMode = "ChangeNM_Result";
            return true;
        } else {
            API_DB_Check_Write.SetDB_Mark("tbClientList", "AccessSync", "0", mmDID_Str, context);
            API_DB_Check_Write.SetDB_Mark("tbDeviceList", "NeedFPIN_Sync", "0", mmDID_Str, context);
            API_DB_Check_Write.SetDB_Mark("tbClientList", "FPIN_Sync", "0", mmDID_Str, context);

            API_DB_Check_Write.SetDB_Mark("tbDeviceList", "NeedDel_Sync", "0", mmDID_Str, context);
            return false;
        }
    }

    /**
     * Builds the next sync request and sets ActMode to Sync_1, so the reply comes back to the
     * Sync_1 branch. The command and GlobalVar.DeviceProtocol choose the builder and the action
     * bytes; the stored log serial number tells the lock where to continue.
     */
    private static void Continue_Sync(Context context) {
        int db_LogSN = getDB_LogSN(Infos.singleton().getFid(), IsAdmin, context);
        GlobalVar.ActMode = "Sync_1";
        byte[] temp_FIN_NFC = null;
        try {
            // Full_Sync uses the protocol-8 builder with 05 13 whatever DeviceProtocol is.
            if (GlobalVar.ble_Comm.equals("Full_Sync")) {
                temp_FIN_NFC = SyncData_08.Sync_DataIN(Response1, new byte[]{0x05, 0x13}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{(byte) 0x76}, db_LogSN, context, false, true);
            } else if (GlobalVar.ble_Comm.equals("Client_Sync")) {
                // Protocol 17 and later use 05 12; earlier protocols use 05 0E.
                if (GlobalVar.DeviceProtocol >= 17) {
                    temp_FIN_NFC = SyncData_08.Sync_DataIN(Response1, new byte[]{0x05, 0x12}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{(byte) 0x76}, db_LogSN, context, false, true);
                } else {
                    temp_FIN_NFC = SyncData_08.Sync_DataIN(Response1, new byte[]{0x05, 0x0E}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{(byte) 0x76}, db_LogSN, context, false, true);
                }
            } else if (GlobalVar.ble_Comm.equals("Command_IPA")) {
                // Command_IPA sends action 01 with no second code, picking the builder by protocol
                // 8, protocol 7 or older.
                if (GlobalVar.DeviceProtocol >= 8) {
                    temp_FIN_NFC = SyncData_08.Sync_DataIN(Response1, new byte[]{}, ResponseDID, "Normal", "", new byte[]{0x01}, new byte[]{(byte) 0x76}, db_LogSN, context, false, true);
                } else if (GlobalVar.DeviceProtocol >= 7) {
                    temp_FIN_NFC = SyncData_007.Sync_DataIN(Response1, new byte[]{}, ResponseDID, "Normal", "", new byte[]{0x01}, new byte[]{(byte) 0x76}, db_LogSN, context, false, true);
                } else {
                    temp_FIN_NFC = SyncData.Sync_DataIN(Response1, new byte[]{}, ResponseDID, "Normal", "", new byte[]{0x01}, new byte[]{(byte) 0x76}, db_LogSN, context, false);
                }
            } else if (GlobalVar.ble_Comm.equals("Sync_Only") || GlobalVar.ble_Comm.contains("Diagnose") || GlobalVar.ble_Comm.equals("AddMode") || GlobalVar.ble_Comm.equals("Sync_Only_FW") || GlobalVar.ble_Comm.equals("Only_Silent")) {
                // Sync_Only, Diagnose, AddMode, Sync_Only_FW and Only_Silent all use action 05,
                // with 05 12 from protocol 17, 05 0E from protocol 8, and no code below that.
                if (GlobalVar.DeviceProtocol >= 17) {
                    temp_FIN_NFC = SyncData_08.Sync_DataIN(Response1, new byte[]{0x05, 0x12}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{(byte) 0x76}, db_LogSN, context, false, true);
                } else if (GlobalVar.DeviceProtocol >= 8) {
                    temp_FIN_NFC = SyncData_08.Sync_DataIN(Response1, new byte[]{0x05, 0x0E}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{(byte) 0x76}, db_LogSN, context, false, true);
                } else if (GlobalVar.DeviceProtocol >= 7) {
                    temp_FIN_NFC = SyncData_007.Sync_DataIN(Response1, new byte[]{}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{(byte) 0x76}, db_LogSN, context, false, true);
                } else {
                    temp_FIN_NFC = SyncData.Sync_DataIN(Response1, new byte[]{}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{(byte) 0x76}, db_LogSN, context, false);
                }
            } else if (GlobalVar.ble_Comm.equals("FW_Update") || GlobalVar.ble_Comm.equals("Command_FW_Keep")) {
                if (GlobalVar.DeviceProtocol >= 17) {
                    temp_FIN_NFC = SyncData_08.Sync_DataIN(Response1, new byte[]{0x05, 0x12}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{(byte) 0x76}, db_LogSN, context, false, true);
                } else if (GlobalVar.DeviceProtocol >= 8) {
                    temp_FIN_NFC = SyncData_08.Sync_DataIN(Response1, new byte[]{0x05, 0x0E}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{(byte) 0x76}, db_LogSN, context, false, true);
                } else if (GlobalVar.DeviceProtocol >= 7) {
                    // Firmware commands on protocol 7 and older send 05 06 instead of an empty
                    // code.
                    temp_FIN_NFC = SyncData_007.Sync_DataIN(Response1, new byte[]{0x05, 0x06}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{(byte) 0x76}, db_LogSN, context, false, true);//fw
                } else {
                    temp_FIN_NFC = SyncData.Sync_DataIN(Response1, new byte[]{0x05, 0x06}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{(byte) 0x76}, db_LogSN, context, false);//fw
                }
            } else if (GlobalVar.ble_Comm.equals("Sync_Wifi")) {
                if (GlobalVar.DeviceProtocol >= 17) {
                    temp_FIN_NFC = SyncData_08.Sync_DataIN(Response1, new byte[]{0x05, 0x12}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{(byte) 0x76}, db_LogSN, context, false, true);
                } else if (GlobalVar.DeviceProtocol >= 8) {
                    temp_FIN_NFC = SyncData_08.Sync_DataIN(Response1, new byte[]{0x05, 0x0E}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{(byte) 0x76}, db_LogSN, context, false, true);
                } else if (GlobalVar.DeviceProtocol >= 7) {
                    temp_FIN_NFC = SyncData_007.Sync_DataIN(Response1, new byte[]{}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{(byte) 0x76}, db_LogSN, context, false, true);
                } else {
                    temp_FIN_NFC = SyncData.Sync_DataIN(Response1, new byte[]{}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{(byte) 0x76}, db_LogSN, context, false);
                }
            } else {
                if (GlobalVar.DeviceProtocol >= 17) {
                    // The default branch uses the action code stored in GlobalVar.ActionCode_lock
                    // once and then clears it, for protocol 9 and later; older protocols send
                    // action 00.
                    byte[] temp = GlobalVar.ActionCode_lock;
                    temp_FIN_NFC = SyncData_08.Sync_DataIN(Response1, new byte[]{0x05, 0x12}, ResponseDID, "Normal", "", temp, new byte[]{(byte) 0x76}, db_LogSN, context, false, true);
                    GlobalVar.ActionCode_lock = null;
                } else if (GlobalVar.DeviceProtocol >= 9) {
                    byte[] temp = GlobalVar.ActionCode_lock;
                    temp_FIN_NFC = SyncData_08.Sync_DataIN(Response1, new byte[]{0x05, 0x0E}, ResponseDID, "Normal", "", temp, new byte[]{(byte) 0x76}, db_LogSN, context, false, true);
                    GlobalVar.ActionCode_lock = null;//只用一次
                } else if (GlobalVar.DeviceProtocol >= 8) {
                    temp_FIN_NFC = SyncData_08.Sync_DataIN(Response1, new byte[]{0x05, 0x0E}, ResponseDID, "Normal", "", new byte[]{0x00}, new byte[]{(byte) 0x76}, db_LogSN, context, false, true);
                } else if (GlobalVar.DeviceProtocol >= 7) {
                    temp_FIN_NFC = SyncData_007.Sync_DataIN(Response1, new byte[]{}, ResponseDID, "Normal", "", new byte[]{0x00}, new byte[]{(byte) 0x76}, db_LogSN, context, false, true);
                } else {
                    temp_FIN_NFC = SyncData.Sync_DataIN(Response1, new byte[]{}, ResponseDID, "Normal", "", new byte[]{0x00}, new byte[]{(byte) 0x76}, db_LogSN, context, false);
                }
            }
        } catch (Exception e) {
            new LogException(e);
        }

        byte[][] Transfer_byte = ByteWrape.BLE_Send(temp_FIN_NFC);
        GlobalVar.Transfer_byte = Transfer_byte;
    }

    /**
     * Reads the stored log serial number from column index 28 of the tbDeviceList row for the
     * static DID_Str, filtered also by Fid for admins; returns 0 when no row matches.
     */
    public static int getDB_LogSN(String Fid, boolean IsAdmin, Context context) {
        int SN = 0;
        Cursor mCursor;
        if (IsAdmin) {
            mCursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=? and FID_Str= ?", new String[]{DID_Str, Fid}, context, true, null, "");
        } else {
            mCursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=?", new String[]{DID_Str}, context, true, null, "");
        }
        mCursor.moveToFirst();
        if (mCursor.getCount() > 0) {
            SN = mCursor.getInt(28);
        } else {
            SN = 0;
        }

        mCursor.close();
        return SN;
    }

    /**
     * Row count of tbPRC_TID for the current DID; each row counts as two logs in the totals above.
     */
    private static int getDB_TID(Context context) {
        String Query_DB = "SELECT * FROM tbPRC_TID where DID_Str= ?";
        Cursor cursor_TID = Infos.singleton().W_db_Open("Run", Query_DB, new String[]{DID_Str}, context, true, null, "");
        int count = cursor_TID.getCount();
        cursor_TID.close();
        return count;
    }

    /**
     * Decides whether another sync round is needed, based on bit 4 of the status byte at
     * MimeType.length() + 3. A value of 0x5A masks to 0x10 and syncs again; 0x2B masks to 0x00 and
     * moves on to the per-command wrap-up.
     */
    private static void CheckIfSync(byte[] temp_SyncData, final String ble_Comm, final Context context) {
        byte[] temp = new byte[1];
        byte[] Controltype = new byte[]{(byte) 0x10};
        temp[0] = temp_SyncData[GlobalVar.MimeType.length() + 3];
        temp[0] &= 0x3F;
        temp[0] &= 0x10;
        if (temp[0] == Controltype[0] && goSync) {
            // The clock starts at the first round that asks to go on, not at Auth.
            if (RecordTime) {
                getTime_goSync = System.currentTimeMillis();
                RecordTime = false;
            }
            //codelocks鎖同步超過10秒時，ＰＯＰＵＰ提示是否有上過50個的問題
            if (GlobalVar.ble_Comm.contains("Sync_Only")) {
                // Applies only to codelocks locks whose parameters turn on the 50-card popup and
                // whose power-reset setting is no_need or popup_only.
                ParamConvert mParamConvert = new ParamConvert(context);
                int indexDID = mParamConvert.getIndexByDID(DID_Str);
                if (indexDID > -1) {
                    if (MyApp.getParam.manufacturer_code_name.get(indexDID).equals("codelocks")
                            && MyApp.getParam.popup_for_adding_more_than_50_cards.get(indexDID).equals("1")) {
                        if (MyApp.getParam.power_reset_before_fwupg.get(indexDID).equals("no_need") || MyApp.getParam.power_reset_before_fwupg.get(indexDID).equals("popup_only")) {
                            long getNowTime = System.currentTimeMillis();
                            // After 10000 ms of rounds, syncing stops, message 96 is shown, the
                            // command is cleared, and the connection is closed 5 s later.
                            if (getNowTime - getTime_goSync > 10000) {
                                goSync = false;
                                Show_Msg(96);
                                GlobalVar.ble_Comm = "";
                                GlobalVar.ble_Done = true;
                                // a TimerTask can only be scheduled once, so wrap it for every schedule
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        task_close.run();
                                    }
                                }, 5000);
                                return;
                            }
                        }
                    }
                }
            }

            // The gate passed, so another round is queued.
            Continue_Sync(context);
        } else {//沒有要求做權碼
            // Client_Sync with nothing more to sync only clears the globals.
            if (GlobalVar.ble_Comm.equals("Client_Sync")) {
                new ClearGlobal_Var();
            } else if (GlobalVar.ble_Comm.equals("Sync_Only_FW")) {
                // Sync_Only_FW compares the version of the firmware file in downloads with the
                // stored version; a file with no version shows message 95 and stops.
                String DB_FW_Version = Infos.singleton().getFW_Version(DID_Str);
                String FileName = a_API_SetProperty.ModalTypeTable(DID_Str, "file");
                String file_FW_Version = file_stream.getVersion_File(Environment.DIRECTORY_DOWNLOADS, FileName);
                if (file_FW_Version.equals("")) {
                    Show_Msg(95);
                    return;
                }
                boolean goUpdate_FW = file_stream.CompareVersion(file_FW_Version, DB_FW_Version, false);

                if (goUpdate_FW) {
                    // The command changes so this check does not run again during the firmware
                    // step.
                    GlobalVar.ble_Comm = "Sync_Only_FW_Temp";

                    if (Infos.singleton().getBatt_Low(DID_Str).equals("1")) {
                        Show_Msg(89);
                        return;
                    }

                    ParamConvert mParamConvert = new ParamConvert(context);
                    int indexDID = mParamConvert.getIndexByDID(DID_Str);
                    // With the check_logs setting, the newest event 132 in the lock's log table
                    // decides: no such row, or one older than 600000 ms, disconnects and shows
                    // power-reset popup 1; otherwise popup 2 is shown.
                    if (indexDID >= 0 && MyApp.getParam.power_reset_before_fwupg.get(indexDID).equals("check_logs")) {
                        String query = "select EventTime from tbLog_" + DID_Str + " where Event= ? ";
                        Cursor cursor = Infos.singleton().W_db_Open("Run", query, new String[]{"132"}, context, true, null, "");
                        cursor.moveToLast();//移到最後一筆
                        if (cursor.getCount() > 0) {
                            long tempTime = cursor.getLong(0);
                            long getNowTime = System.currentTimeMillis();
                            if (tempTime > 0 && getNowTime - tempTime > 600000) {//只有兩種條件，會做PopUP，一是為0，二是大於10分鐘
                                PureControl.goMonitor = false;
                                GlobalVar.ble_Comm = "";
                                GlobalVar.ActMode = "";
                                PureControl.getInstance(context).OnDisconnectClick("Sync_Only_FW");

                                FW_UpdateForm.ResetPower(1);
                                return;
                            }
                        } else {
                            PureControl.goMonitor = false;
                            GlobalVar.ble_Comm = "";
                            GlobalVar.ActMode = "";
                            PureControl.getInstance(context).OnDisconnectClick("Sync_Only_FW");

                            FW_UpdateForm.ResetPower(1);//show popUp
                            return;
                        }
                    }
                    FW_UpdateForm.ResetPower(2);
                    return;
                } else {
                    // No newer firmware: message 90 is shown and the calling thread waits 5 s.
                    PureControl.goMonitor = false;
                    GlobalVar.ble_Comm = "";
                    Show_Msg(90);
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        new LogException(e);
                    }
                }
            } else {
                new LogShow().Log_Show_Warm("CheckIfSync", "else");
                // With no packets left, gateway-related commands start pairing or adding with a
                // 180000 ms clear timer, restore the command from the parameter, refresh the UI
                // and close.
                if (ClientQty == 0) {
                    if (GlobalVar.ble_Comm.equals("Sync_Wifi") || GlobalVar.ble_Comm.equals("AddMode") || GlobalVar.ble_Comm.contains("Diagnose")) {
                        new LogShow().Log_Show_Warm("CheckIfSync", GlobalVar.ble_Comm);
                        if (GlobalVar.ble_Comm.equals("Sync_Wifi")) {
                            ParamActivity_1.StartGW_Pair(1);
                            ParamActivity_1.handler_Timing_pair.postDelayed(ParamActivity_1.timer_ClearPair, 180000);
                        } else if (GlobalVar.ble_Comm.equals("AddMode")) {
                            Gateway_List.StartGW_Add(1);
                            Gateway_List.handler_Timing.postDelayed(Gateway_List.timer_ClearAdding, 180000);
                        }

                        GlobalVar.ble_Comm = ble_Comm;
                        CoreDB.RefreshUI mRefreshUI = new CoreDB.RefreshUI("WifiScan", true);
                        MyApp.handler_event_UI.post(mRefreshUI);

                        CloseConnect_Msg(2, true, context);
                    } else {
                        // Other commands go on to any pending name change; an empty database
                        // status ends the session and closes.
                        String Status = API_DB_Check_Write.Check_Status(ResponseDID, context);
                        OtherAction(Status, DID_Str, context);
                        if (Status.equals("")) {
                            GlobalVar.ActMode = "";
                            CloseConnect_Msg(2, true, context);
                        }
                        GlobalVar.Re_Connecting = "";
                    }
                } else {
                    Continue_Sync(context);
                }
            }
        }
        // Refreshes the progress view on every path that reaches the end.
        GoUpdate_Msg();
    }

    /**
     * Shared disconnect task; CheckIfSync calls run() from a new TimerTask each time instead of
     * scheduling this instance.
     */
    private static TimerTask task_close = new TimerTask() {
        @Override
        public void run() {
            PureControl.getInstance(MyApp.mContext).OnDisconnectClick("Exception");
        }
    };

    /**
     * Clears the error status and builds the first firmware request from the downloads file chosen
     * for this lock's model.
     */
    public static byte[] FW_Update(String DID_Str) {
        GlobalVar.ErrorStatus = "";

        String FileName = a_API_SetProperty.ModalTypeTable(DID_Str, "file");
        String path = Environment.DIRECTORY_DOWNLOADS + "/" + FileName;
        byte[] temp = a_DownLoadFile_FW.FirstFirmWare(path);
        file_stream.writeText_continue("Info", "ble_write.txt", "a_DownLoadFile_FW.FirstFirmWare\n", true);
        return temp;
    }

    /**
     * Builds the request for the block the lock asks for next, or handles completion when byte 28
     * of the reply equals 0x40. For block 10 it skips 1920 bytes and reads 192; with a PackageQty
     * of 50 the logged progress is 20%.
     */
    private static byte[] FW_GetResponse(byte[] GetNotify, boolean IsHead) {

        byte[] FWIng = new byte[]{0x40};
        byte[] CustomerCode = null;

        GlobalVar.ErrorStatus = "";

        String FileName = a_API_SetProperty.ModalTypeTable(DID_Str, "file");
        String path = Environment.DIRECTORY_DOWNLOADS + "/" + FileName;

        InputStream is = null;
        byte[] FW_Datasum = null;


        // Replies of 33 bytes or fewer skip block handling and fall through to the end, which
        // returns null.
        if (GetNotify != null && GetNotify.length > 33) {
            if (GetNotify[28] != FWIng[0]) {
                byte[] temp_SN = new byte[]{0x00, 0x00, GetNotify[32], GetNotify[33]};
                NextSN_int = (int) String_Byte.BytesToInt(temp_SN);

                byte[] Fw_buffer = new byte[192];
                // The file is opened below external storage at the downloads path plus the model
                // file name; a missing file returns null, which ends the firmware steps.
                File dir_file = new File(Environment.getExternalStorageDirectory(), path);

                try {
                    is = new BufferedInputStream(new FileInputStream(dir_file));
                } catch (FileNotFoundException e) {
                    new LogException(e);
                    return null;
                }

                PackageQty = (int) (dir_file.length() / 192);
                if (dir_file.length() % 192 > 0) {
                    PackageQty++;
                }

                long skip_length = NextSN_int * 192;
                try {
                    is.skip(skip_length);
                } catch (IOException e) {
                    new LogException(e);
                }

                try {
                    // A final partial block leaves the unfilled end of the 192-byte buffer as
                    // zeros, because the buffer is new for every call.
                    is.read(Fw_buffer, 0, 192);
                } catch (IOException e) {
                    new LogException(e);
                }
                IOUtils.closeQuietly(is);

                file_stream.writeText_continue("Info", "ble_write.txt", "FW_Continue: IsHead: " + IsHead + "\n", true);
                int percent = NextSN_int * 100 / PackageQty;
                file_stream.writeText_continue("Info", "ble_write.txt", "FW_Percent: " + Integer.toString(percent) + "%\n", true);
                file_stream.writeText_continue("Info", "ble_write.txt", "nowCount: " + Integer.toString(PureControl.nowCount) + "\n", true);
                LogShow.Log_Show("", "FW_Percent: " + Integer.toString(percent) + "%");
                // Block 0 carries customer code 0x00 and every later block 0x01; both pass the two
                // block-number bytes from the reply.
                if (NextSN_int == 0) {
                    CustomerCode = new byte[]{0x00};
                    FW_Datasum = a_DownLoadFile_FW.SendFirmWareCode(Fw_buffer, CustomerCode, new byte[]{temp_SN[2], temp_SN[3]}, true);
                } else {
                    CustomerCode = new byte[]{0x01};
                    FW_Datasum = a_DownLoadFile_FW.SendFirmWareCode(Fw_buffer, CustomerCode, new byte[]{temp_SN[2], temp_SN[3]}, true);
                }
                return FW_Datasum;

            } else {//fw done
                // Completion: marks the command FW_Done, drops the stored operation, refreshes the
                // UI, sets the DID to open, and for protocol 8 and later writes the database once
                // per notification.
                GlobalVar.ble_Comm = "FW_Done";
                VisibleEventKeeper.singleton(MyApp.mContext).deleteSpecificOperation();

                MyApp.NowState = "";
                CoreDB.RefreshUI mRefreshUI = new CoreDB.RefreshUI("FW_toLock", true);
                MyApp.handler_event_UI.post(mRefreshUI);

                GlobalVar.OpenLock_DID = DID_Str;

                if (GlobalVar.DeviceProtocol >= 8 && !BlockMoliDB) {
                    BlockMoliDB = true;
                    SyncData_08.SetMoliDB(DID_Str, MyApp.mContext);
                }
                return null;
            }
        }

        if (GlobalVar.ErrorStatus.equals("")) {
            MyApp.NowState = "StartFW";
            new Message().what = 1;
        }

        return FW_Datasum;
    }

    /**
     * Posts the given message code to the shared MyHandler for the UI to show.
     */
    public static void Show_Msg(int msg) {
        Message mMessage = new Message();
        mMessage.what = msg;
        QuaretorMain_1.mMsg = MyHandler.getInstance();
        QuaretorMain_1.mMsg.sendMessage(mMessage);
    }


    ////////////////////////////////////////////Refresh global value
    public static void ClearReturnStatus() {
        // Stops handling of further notifications and ends the current step.
        GlobalVar.goFlow = false;
        GlobalVar.ActMode = "";
    }

    //////////////////////////////////////////////GPS mode
    private static void SetGPS_Flag(boolean AuthFinish) {
        // For a lock whose GPS unlock flag is 1, sets IsGPS_Unlock to 3 in tbDeviceList and in the
        // cached list. With AuthFinish it also sets the flag to 2, clears the command and the GPS
        // run, and cancels the pending CleanGPS_Flag callback.
        String OpenLock_DID = GlobalVar.OpenLock_DID;
        int i = MyApp.LockMac.DID_Str.indexOf(OpenLock_DID);
        if (i >= 0) {
            int GPS_Unlock = MyApp.LockMac.GPS_Unlock.get(i);
            if (GPS_Unlock == 1) {
                file_stream.writeText_continue("Info", "GPS_locate.txt", "SetGPS_Flag(): 3\n", true);
                ContentValues mContentValues = new ContentValues();
                mContentValues.put("IsGPS_Unlock", "3");
                Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{GlobalVar.OpenLock_DID}, MyApp.mContext, false, mContentValues, "tbDeviceList");

                int i1 = MyApp.LockMac.DID_Str.indexOf(GlobalVar.OpenLock_DID);
                MyApp.LockMac.GPS_Unlock_SetDB.set(i1, "3");

                if (AuthFinish) {
                    MyApp.LockMac.GPS_Unlock.set(i, 2);
                    GlobalVar.ble_Comm = "";
                    GlobalVar.RunGPS = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AutoScan_21.mHandler_GPS.removeCallbacks(AutoScan_21.CleanGPS_Flag);
                    } else {
                        AutoScan.mHandler_GPS.removeCallbacks(AutoScan.CleanGPS_Flag);
                    }
                }
            }
        }
    }

    /**
     * When automatic events are on, shows a push notification: TempDenial, GPS_Lock for a lock
     * whose flag is 2 (after setting it back to 0), or autoLock otherwise. Unlock commands then
     * trigger the webhook POST below.
     */
    private static void AutoNotify(boolean TempDenial) {
        if (GlobalVar.RunAutoEvent) {
            //如果非手機開鎖，啟動推播通知，提示管理員開鎖清單
            String lockNM = Infos.singleton().getLockNameByDID(DID_Str);
            int i = MyApp.LockMac.DID_Str.indexOf(DID_Str);
            if (TempDenial) {
                NotificationMM.NotificationShow("TempDenial", DID_Str, lockNM, "", MyApp.mContext);
            } else if (i >= 0 && MyApp.LockMac.GPS_Unlock.get(i) == 2) {//如果是GPS鎖
                MyApp.LockMac.GPS_Unlock.set(i, 0);
                NotificationMM.NotificationShow("GPS_Lock", DID_Str, lockNM, "", MyApp.mContext);
            } else {
                NotificationMM.NotificationShow("autoLock", DID_Str, lockNM, "", MyApp.mContext);
            }
        }

        if (!TempDenial) {
            if (GlobalVar.ble_Comm.contains("Unlock")) {
                if (Infos.singleton().IFTTT_Value(2).equals("1")) {//開鎖的通知
                    String Key_String = Infos.singleton().IFTTT_Value(1);
                    // Only when setting 2 is "1": posts the lock name and the formatted current
                    // time, with the key taken from setting 1.
                    http_request mhttp = new http_request("https://maker.ifttt.com/trigger/k3connect-self-unlocking/with/key/" + Key_String);
                    String[] temp = new String[2];
                    temp[0] = Infos.singleton().getLockNameByDID(DID_Str);
                    temp[1] = MyApp.mSDF.format(System.currentTimeMillis());
                    mhttp.prepare_data("POST", temp);
                }
            }
        }
    }

    /**
     * Shared failure path: for commands other than Only_Silent or empty, shows message 49 and
     * waits 3 s, then clears the command, marks the work done and disconnects.
     */
    private static void BLE_Exception() {
        PureControl.PrintState("BLE_UpdateData, BLE_Exception");

        if (!GlobalVar.ble_Comm.equals("Only_Silent") && !GlobalVar.ble_Comm.equals("")) {
            Show_Msg(49);
            try {
                Thread.sleep(3000);
            } catch (Exception e) {

            }
        }
        GlobalVar.ble_Comm = "";
        GlobalVar.ble_Done = true;

        PureControl mPureControl = PureControl.getInstance(MyApp.mContext);
        mPureControl.OnDisconnectClick("Exception");
    }

    /**
     * Runnable posted after an admin AuthFinish to start a silent sync of the same lock.
     */
    private static class AdminSync implements Runnable {
        private String DID_Str;

        public AdminSync(String DID) {
            DID_Str = DID;
        }

        @Override
        public void run() {
            // Runs only when a DID is set, BLE is not blocked, the last connection has closed and
            // the session is done; otherwise it does nothing and nothing is retried.
            if (!DID_Str.equals("") && !MyApp.BLE_Block && GlobalVar.BLE_DisConnected && BluetoothLeService.SessionDone) {
                new ClearGlobal_Var();
                GlobalVar.ManualLock = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    new AutoScan_21(true, DID_Str, "Only_Silent");
                } else {
                    new AutoScan(true, DID_Str, "Only_Silent");
                }
                // Close_Sync is scheduled 15000 ms after the scan starts.
                Log_Service.mHandler_ClientSync.postDelayed(Log_Service.Close_Sync, 3 * 5 * 1000);//15秒後執行Close_Sync
            }
        }
    }
}
