/*
 * Turns a lock's sync response frame into rows in the local tables for clients, access rights,
 * deleted clients, devices and logs. Sync_Response1 is the entry point. Outside "Client_Sync"
 * mode, and on device protocol 4 or later, it walks clientQty variable-length client entries,
 * adding, updating or removing client rows. It then stores battery and device state and handles
 * the log block in one of two ways: in "Client_Sync" mode it queues the logs as pending server
 * requests, otherwise LogParse_General writes them to the local log table. The static methods pass
 * the context held in mContext to the database and request helpers, so a constructor or
 * singleton(context) call has to run first. The running temp_offset, which sums the variable parts
 * of the client entries, decides where the log block begins.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.getAgen;

import com.melrato.quaretor.QuaretorActivity;
import com.melrato.quaretor.cloud_centric.API_Check_BeforeSync;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.LogList;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_AddEncryptedLogs;
import com.melrato.keybutler.ota.model.request.Request_AddLog;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.api.notification.NotificationMM;
import nfc.ndk.fun.NDKactivity;
import nfc.ota.OTA_Sync;

/**
 * Holds only static state; the instance made by singleton exists just to record the context
 * through the constructor.
 */
public class Sync_Response08 {

    /**
     * Every constructor call overwrites this field, so the most recently constructed instance
     * decides which context all static methods use.
     */
    private static Context mContext;
    private static Sync_Response08 mInstance;
    /**
     * Reallocated at the start of each Sync_Response1 call and refilled with the 16 FID bytes of
     * each client entry; after the loop it still holds the last parsed entry, which the debug log
     * prints.
     */
    private static byte[] newFid = new byte[16];
    /**
     * Receives up to 16 name bytes per client entry; a shorter name leaves the earlier entry's
     * bytes at its end, which is why only the first UserNameLen bytes are copied out before use.
     */
    private static byte[] clientUserNm = new byte[16];
    /**
     * Public one-slot holder that Sync_Response1 assigns after parsing logs in non-client mode.
     */
    public static long[] NowTime = new long[1];
    /**
     * Posts a CoreDB.RefreshUI tagged "Unlock_Refresh" to the app's UI handler; Sync_Response1
     * schedules it two seconds after a sync that is not in "Command_IPA" mode.
     */
    public static Runnable UpDateUI = new Runnable() {
        @Override
        public void run() {
            CoreDB.RefreshUI ui = new CoreDB.RefreshUI("Unlock_Refresh", false);
            MyApp.handler_event_UI.post(ui);
        }
    };

    /**
     * Sets the shared static context rather than an instance field, so constructing with a
     * different context changes it for all later static calls.
     */
    public Sync_Response08(Context context) {
        mContext = context;
    }

    /**
     * Creates the instance lazily; a later call with another context returns the same instance and
     * leaves mContext unchanged.
     */
    public static Sync_Response08 singleton(Context context) {
        if (mInstance == null)
            mInstance = new Sync_Response08(context);
        return mInstance;

    }

    /*
     * @param	protocol	input protocol response
     * @param	DID	        device id
     * @param	showlog        Yes or No
     * @return true when the logs of a client sync were queued for the server
     */
    public static boolean Sync_Response1(byte[] protocol, byte[] DID, boolean showlog) throws Exception {
        // The text form of the device id is the DID_Str key used by every query and update below.
        String DID_Str = String_Byte.bytArrayToHex(DID);
        // Both cloud-check calls run before any client or log table is touched for this device.
        API_Check_BeforeSync.SuspendCloudReport(DID_Str);
        API_Check_BeforeSync.Update_SyncDB_Result(DID_Str);
        GlobalVar.ble_Done = true;
        // Fixed frame positions below are measured from this base of 14; it is also published in
        // GlobalVar.OffSet and written to LogSN.txt.
        int Code_Offset = 14;
        GlobalVar.OffSet = Code_Offset;
        SimpleDateFormat dt1 = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss hh");
        ParamConvert pc = new ParamConvert(MyApp.mContext);
        // The returned type is compared with "kic" further down to choose 3 four-byte access-right
        // words with a 16-byte block instead of 10 words with a 44-byte block.
        String CodeLockType = pc.IsCodeLock_KIC(DID_Str);

        // Any mode other than "Client_Sync" marks this device's slot in AdminSync with 2; the slot
        // is the device's position in the parallel DID_Str list, and a result of -1 marks nothing.
        if (!GlobalVar.ble_Comm.equals("Client_Sync")) {
            int admin_index_offset = MyApp.LockMac.DID_Str.indexOf(DID_Str);
            if (admin_index_offset > -1)
                MyApp.LockMac.AdminSync.set(admin_index_offset, 2);
        }

        file_stream.writeText_continue("Info", "LogSN.txt", "CodeOffSet : " + Integer.toString(Code_Offset) + "\n", true);

        Cursor cursor = Infos.singleton().W_db_Open("Run", "SELECT DeviceNM FROM tbDeviceList where DID_Str= ?",
                new String[]{DID_Str}, mContext, true, null, "");
        cursor.moveToFirst();
        cursor.close();


        // latest stored log event time
        cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbLog where DID_Str= ? order by EventTime Desc ",
                new String[]{DID_Str}, mContext, true, null, "");
        cursor.moveToFirst();
        long max_logEventTime = 0;

        // Column 1 of the newest row counts only when it is neither "0" nor a string starting with
        // "1970"; otherwise the value stays 0.
        if (cursor.getCount() > 0) {
            if (!cursor.getString(1).equals("0") && !(cursor.getString(1).startsWith("1970")))
                max_logEventTime = Long.valueOf(cursor.getString(1));
        }
        cursor.close();

        // Client count is the signed byte at 32, so a value above 127 reads as negative and the
        // client loop does not run; the log count is built from the byte at 33 with a zero high
        // byte.
        byte clientQty = protocol[32];
        int logQty = String_Byte.convertByteToInt(new byte[]{0, protocol[33]});

        byte[] log_sn = new byte[2];
        byte[] Entry_ctrl_byte = new byte[1];
        byte[] Entry_ctrl_byte1 = new byte[1];
        byte[] mask = new byte[1];
        byte[] mask1 = new byte[1];
        byte[][] fid_Unlock = new byte[logQty][16];
        byte[] UserNameLen_array = {(byte) 0x00};
        // One text FID per parsed client, indexed by its position i in the frame.
        String[] log_fid = new String[16];

        cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and FID_Str= ?",
                new String[]{DID_Str, Infos.singleton().getFid()}, mContext, true, null, "");
        cursor.moveToFirst();
        cursor.close();

        newFid = new byte[16];
        clientUserNm = new byte[16];
        byte[] accessRightBytes = new byte[16];
        byte[] LogIndex = new byte[4];
        // Frames from protocol 7 on carry 4 extra bytes per entry right after the control bytes,
        // which pushes the name length, name and access rights 4 bytes further on.
        int extra_access_offset = 0;
        if (GlobalVar.DeviceProtocol >= 7)
            extra_access_offset = 4;
        // Grows by the variable-length part of each parsed entry so that later entries, and
        // finally the log block, are found after them.
        int temp_offset = 0;
        if (!GlobalVar.ble_Comm.equals("Client_Sync")) {// Client_Sync will not refresh client list
            if (GlobalVar.DeviceProtocol >= 4) {// new protocol
                String nickNameStr = "";
                byte AR_type = 0;
                // Default of 10 four-byte access-right words; a kic lock sets it to 3, and the
                // value carries over to later entries of the same frame.
                int AR_Count = 10;
                // Entry layout relative to offset_add: FID at 23..38, name length at 43 plus the
                // extra offset, and the name itself starting at 44 plus the extra offset.
                int fid_index = 23;
                int owner_response_delay_offset = 44;
                int AR_TimeSU = 0;

                for (int i = 0; i < clientQty; i++) {
                    AR_TimeSU = 0;
                    // Each entry advances by 6 plus the accumulated variable bytes; for the first
                    // entry offset_add is 14, giving SN at 35-36, FID at 37-52, mask 53, control
                    // 54, mask1 55, control1 56 and name length at 57 (61 from protocol 7).
                    int offset_add = 6 * i + temp_offset + Code_Offset;

                    log_sn[0] = protocol[offset_add + 21];
                    log_sn[1] = protocol[offset_add + 22];
                    for (int jj = 0; jj < 16; jj++)
                        newFid[jj] = protocol[offset_add + jj + fid_index];
                    mask[0] = protocol[offset_add + 39];
                    Entry_ctrl_byte[0] = protocol[offset_add + 40];
                    mask1[0] = protocol[offset_add + 41];
                    Entry_ctrl_byte1[0] = protocol[offset_add + 42];

                    // Access type is "1" when control bit 0x02 is set and "0" otherwise, and
                    // control1 bit 0x04 overrides both with "2"; the result is saved as AR_Type.
                    String access_type = (Entry_ctrl_byte[0] & (byte) 0x02) == (byte) 0x02 ? "1" : "0";
                    if ((Entry_ctrl_byte1[0] & (byte) 0x04) == (byte) 0x04)
                        access_type = "2";

                    // Everything below, including the temp_offset step, runs only when bit 0x40 is
                    // set in both the mask and the control byte.
                    if ((mask[0] & (byte) 0x40) == (byte) 0x40 && (Entry_ctrl_byte[0] & (byte) 0x40) == (byte) 0x40) {
                        String ReStep = "";
                        // "Q" needs bit 0x01 set in both mask1 and control1.
                        if (((mask1[0] & (byte) 0x01) == (byte) 0x01) && ((Entry_ctrl_byte1[0] & (byte) 0x01) == (byte) 0x01))
                            ReStep = "Q";

                        String ClientType;
                        // Type is chosen in priority order: control bit 0x20 gives "C", else bit
                        // 0x08 gives "P", else "Q" or "M" depending on ReStep; for example control
                        // 0x28 yields "C" because 0x20 is tested first.
                        if ((Entry_ctrl_byte[0] & (byte) 0x20) == (byte) 0x20) {// card override permanent
                            ClientType = "C";
                        } else if ((Entry_ctrl_byte[0] & (byte) 0x08) == (byte) 0x08)
                            ClientType = "P";
                        else {
                            if (ReStep.equals("Q"))
                                ClientType = "Q";
                            else
                                ClientType = "M";
                        }

                        if (extra_access_offset > 0) {
                            for (int m = 0; m < 4; m++)// read GK sn
                                LogIndex[m] = protocol[offset_add + 43 + m];
                        }

                        // The length byte is rejected when negative, larger than the 16-byte
                        // buffer, or when the name would run past the frame; the exception ends
                        // the whole call, and table changes made for earlier entries stay.
                        UserNameLen_array[0] = protocol[offset_add + owner_response_delay_offset - 1 + extra_access_offset];
                        if (UserNameLen_array[0] < 0 || UserNameLen_array[0] > clientUserNm.length
                                || offset_add + owner_response_delay_offset + extra_access_offset + UserNameLen_array[0] > protocol.length)
                            throw new Exception("Invalid user name length: " + UserNameLen_array[0]);
                        for (int ii = 0; ii < UserNameLen_array[0]; ii++)
                            clientUserNm[ii] = protocol[ii + offset_add + owner_response_delay_offset + extra_access_offset];

                        // This FID string keys the client, access-right, delete-list and log
                        // updates for the entry.
                        log_fid[i] = String_Byte.bytArrayToHex(newFid);

                        String log_sn_s = String_Byte.bytArrayToHex(log_sn);
                        // When this returns true, the access-right tables are not rewritten from
                        // the frame for this client; the branches below reassign the flag to drive
                        // the later access check.
                        boolean Re_sync_Client = Infos.singleton().NeedClientSync(DID_Str, log_fid[i]);
                        AccessRight_4byte mARB = new AccessRight_4byte();
                        new AccessRight_4byte.temp_AR_4byte();
                        boolean AR_4byte = false;

                        // From protocol 7 on, a type byte follows the name at Len_index, then
                        // three bytes, then either four-byte words (type 1) or a 16-byte block
                        // starting at Len_index+2.
                        if (GlobalVar.DeviceProtocol >= 7) {
                            int Len_index = offset_add + owner_response_delay_offset + extra_access_offset + UserNameLen_array[0];
                            AR_type = protocol[Len_index];
                            byte[] AR_01 = new byte[]{protocol[Len_index + 1]};
                            byte[] AR_02 = new byte[]{protocol[Len_index + 2]};
                            byte[] AR_03 = new byte[]{protocol[Len_index + 3]};
                            int AR_Offset;
                            // Type 1 words start at Len_index+4; kic reads 3 words (bytes 4..15)
                            // and other locks read 10 words (bytes 4..43).
                            if (AR_type == 0x01) {
                                if (CodeLockType.equals("kic")) {
                                    AR_Count = 3;
                                    AR_Offset = 16;
                                } else
                                    AR_Offset = 44;
                                int num_16 = Len_index + 4;

                                // Old four-byte rights for this client are deleted before each
                                // word is converted and appended with its position k, so the table
                                // mirrors the frame.
                                if (!Re_sync_Client) {
                                    Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight_4byte where DID_Str='" + DID_Str + "' and FID_Str='" + log_fid[i] + "'", null,
                                            mContext, false, null, "");

                                    for (int k = 0; k < AR_Count; k++) {
                                        byte[] Target = new byte[4];
                                        for (int m = 0; m < 4; m++) {
                                            Target[m] = protocol[k * 4 + m + num_16];
                                        }

                                        mARB.AppendARfromDevice_OnebyOne_1(mARB.TransferByteToAR(Target), DID_Str, log_fid[i], log_sn, k);
                                    }
                                }
                                AR_4byte = true;
                            } else {
                                // The 16-byte block is taken from Len_index+2, right after the
                                // type byte and the first following byte.
                                for (int k = 0; k < 16; k++) {
                                    accessRightBytes[k] = protocol[k + offset_add + owner_response_delay_offset + 2 + extra_access_offset + UserNameLen_array[0]];
                                }

                                if (!Re_sync_Client)   // Sync new Access right
                                {
                                    Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight where DID_Str='" + DID_Str + "' and FID_Str='" + log_fid[i] + "'", null,
                                            mContext, false, null, "");
                                    AccessRight.ByteToDBAccess(accessRightBytes, null, DID_Str, log_fid[i], log_sn, "");
                                }
                                AR_Offset = 18;
                            }// 5 byte access right

                            // After adding 4, AR_Offset is the timestamp position relative to
                            // Len_index: 20 for kic, 48 for other type 1 entries and 22 for the
                            // 16-byte form.
                            AR_Offset = AR_Offset + 4;
                            byte[] AR_TimeSU_byte = new byte[4];
                            for (int k = 0; k < 4; k++)
                                AR_TimeSU_byte[k] = protocol[k + offset_add + owner_response_delay_offset + AR_Offset + extra_access_offset + UserNameLen_array[0]];
                            // This timestamp is stored as RecordTime on the delete-list or client
                            // row below.
                            AR_TimeSU = (int) String_Byte.BytesToInt(AR_TimeSU_byte);


                            // Adds this entry's variable bytes: 45 plus the name length for kic,
                            // 73 plus it for other type 1 entries, 47 plus it for the 16-byte
                            // form; with a 5-byte name a non-kic type 1 entry adds 78. Below
                            // protocol 7 temp_offset stays 0.
                            if (AR_4byte)// 4 byte access right
                            {
                                if (CodeLockType.equals("kic"))
                                    temp_offset = temp_offset + 16 + 1 + UserNameLen_array[0] + 16 + 4 + 8;
                                else
                                    temp_offset = temp_offset + 16 + 1 + UserNameLen_array[0] + 44 + 4 + 8;

                            } else
                                temp_offset = temp_offset + 16 + 1 + UserNameLen_array[0] + 16 + 2 + 4 + 8;

                        }

                        // Whether this device already has a row for the FID selects the branch
                        // below; columns 13 and 17 of that row are read when it does.
                        cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and FID_Str=?",
                                new String[]{DID_Str, log_fid[i]}, mContext, true, null, "");

                        cursor.moveToFirst();

                        // Only the reported number of name bytes are copied, so leftovers from a
                        // longer earlier name are not included.
                        byte[] name_secure_byte = new byte[UserNameLen_array[0]];
                        for (int q = 0; q < UserNameLen_array[0]; q++) {
                            name_secure_byte[q] = clientUserNm[q];
                        }

                        String UserName = new String(name_secure_byte).trim();
                        // The nickname comes first from the delete list and otherwise from any
                        // client row with this FID; neither query filters by device.
                        Cursor CurrectCursor = Infos.singleton().W_db_Open("Run", "SELECT NickNM, FID_Str FROM tbDeleteList where FID_Str ='" +
                                log_fid[i] + "'", null, mContext, true, null, "");


                        if (CurrectCursor.getCount() > 0) {// find in delete client list
                            CurrectCursor.moveToFirst();
                            if (CurrectCursor.getString(0) != null)
                                nickNameStr = CurrectCursor.getString(0);

                        } else {// delete list no this fid
                            Cursor ClientCursor = Infos.singleton().W_db_Open("Run", "SELECT NickNM, FID_Str FROM tbClientList where FID_Str ='" +
                                    log_fid[i] + "'", null, mContext, true, null, "");
                            if (ClientCursor.getCount() > 0) {
                                ClientCursor.moveToFirst();
                                if (ClientCursor.getString(0) != null)
                                    nickNameStr = ClientCursor.getString(0);
                            }
                            ClientCursor.close();
                        }
                        CurrectCursor.close();

                        // A client removed on the lock has mask bit 0x01 set and control bit 0x01
                        // clear; the local user's own FID is skipped, but the re-sync flag is
                        // cleared either way.
                        if ((mask[0] & (byte) 0x01) == (byte) 0x01 && (Entry_ctrl_byte[0] & (byte) 0x01) == (byte) 0x00) {// client removed on the lock
                            if (!Infos.singleton().getFid().equals(log_fid[i])) {
                                API_Check_BeforeSync.DeleteCloudReport(DID_Str, log_fid[i]);
                                // The delete-list row is stamped with the entry's timestamp before
                                // the client and both access-right rows are removed.
                                ContentValues values = new ContentValues();
                                values.put("RecordTime", AR_TimeSU);
                                Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str=?", new String[]{DID_Str, log_fid[i]}, mContext, false,
                                        values, "tbDeleteList");

                                Infos.singleton().W_db_Open("Delete", "Delete from tbClientList where DID_Str= ? and FID_Str= ?",
                                        new String[]{DID_Str, log_fid[i]}, mContext, false, null, "");
                                Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight where DID_Str='" + DID_Str + "' and FID_Str='" + log_fid[i] + "'", null,
                                        mContext, false, null, "");
                                Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight_4byte where DID_Str='" + DID_Str + "' and FID_Str='" + log_fid[i] + "'", null,
                                        mContext, false, null, "");
                                file_stream.writeText_continue("Info1", "Response_delete.txt",
                                        "DID_Str: " + DID_Str + ", SN:" + log_sn_s + ", FID: " + log_fid[i] + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                                API_General_Fun.DeletePureClient(DID_Str, log_fid[i], mContext);
                            }
                            Re_sync_Client = false;
                        } else if (cursor.getCount() == 0) {// new client
                            GlobalVar.ErrorStatus = "AddNewClient";

                            // Collects names for display: "A", then "A, B", then "A, B, C"; once
                            // the split yields more than two parts each further client only
                            // appends "...".
                            if (!GlobalVar.NewClient.equals("")) {
                                if (GlobalVar.NewClient.split(", ").length > 2) {
                                    GlobalVar.NewClient += "...";
                                } else
                                    GlobalVar.NewClient += ", " + UserName;
                            } else
                                GlobalVar.NewClient = UserName;

                            file_stream.writeText_continue("Info1", "Response_delete.txt",
                                    "new client, DID_Str: " + DID_Str + ", SN:" + log_sn_s + ", FID: " + log_fid[i] + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                            // Clears any leftover row for this FID so the append below does not
                            // create a duplicate.
                            Infos.singleton().W_db_Open("Delete", "Delete from tbClientList where DID_Str= ? and FID_Str= ?",
                                    new String[]{DID_Str, log_fid[i]}, mContext, false, null, "");


                            Infos mDBInfos = Infos.singleton(mContext);
                            int commsn = mDBInfos.getCommSN(DID_Str);
                            mDBInfos.getClientSeqNObyFID(DID_Str, log_fid[i]);

                            // A negative sequence number from the store is clamped to 0 before it
                            // is written.
                            if (commsn <= 0)
                                commsn = 0;

                            Infos.singleton().appendClientList(DID, "", log_sn, UserName, "Y",
                                    "", System.currentTimeMillis(), nickNameStr, "", "",
                                    "", "", newFid, log_fid[i], ClientType, null, null, null,
                                    0L, 0L, "", "", "",
                                    "1", commsn, "1", "1", access_type, "tbClientList");

                            ContentValues values = new ContentValues();
                            values.put("Unread", "1");
                            // Flags as unread the rows of this device whose SN_Str is '00' or
                            // '0000'.
                            Infos.singleton().W_db_Open("Update", "DID_Str= ? and (SN_Str='00' or SN_Str='0000')", new String[]{DID_Str}, mContext, false,
                                    values, "tbClientList");

                            // The new row receives the entry timestamp and the sequence number,
                            // and the same number is stored as CommSeq_SN on the device.
                            values = new ContentValues();
                            values.put("RecordTime", AR_TimeSU);
                            values.put("AR_TimeStamp", commsn);
                            Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, log_fid[i]}, mContext, false,
                                    values, "tbClientList");

                            log_sn_s = String_Byte.bytArrayToHex(log_sn);
                            LogList.HandleDeleteList(UserName, DID_Str, log_fid[i], log_sn_s, commsn, "", 0);
                            values = new ContentValues();
                            values.put("CommSeq_SN", commsn);
                            Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, mContext, false,
                                    values, "tbDeviceList");

                            // Below protocol 7, tbAccessRight for this client is rewritten from
                            // the local accessRightBytes buffer.
                            if (GlobalVar.DeviceProtocol < 7) {
                                Cursor WsaveCursor = Infos.singleton().W_db_Open("Run", "SELECT * from tbAccessRight where DID_Str='' and FID_Str=''", null,
                                        mContext, true, null, "");
                                Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight where DID_Str='" + DID_Str + "' and FID_Str='" + log_fid[i] + "'", null,
                                        mContext, false, null, "");
                                AccessRight.ByteToDBAccess(accessRightBytes, new byte[0], DID_Str, log_fid[i], log_sn, "");
                                WsaveCursor.close();
                            }
                            // Set so that the protocol-6 access check further down runs for the
                            // new client.
                            Re_sync_Client = true;
                        } else {
                            Infos mDBInfos = Infos.singleton(mContext);
                            int commsn = mDBInfos.getCommSN(DID_Str);
                            int clientsq = mDBInfos.getClientSeqNObyFID(DID_Str, log_fid[i]);
                            if (commsn <= 0)
                                commsn = 0;

                            // An existing client needs the access check only when its stored
                            // sequence number is 0 or less.
                            Re_sync_Client = clientsq <= 0;

                            ContentValues values = new ContentValues();
                            values.put("AR_Type", access_type);

                            values.put("UserName", UserName);
                            // The lower-cased nickname is used when one was found; otherwise the
                            // lower-cased lock name is used.
                            if (nickNameStr.equals(""))
                                values.put("Nick_UserNM", UserName.toLowerCase());
                            else
                                values.put("Nick_UserNM", nickNameStr.toLowerCase());

                            values.put("IsCard", ClientType);
                            // A stored type of "Q" is always saved back as "M", whatever type the
                            // frame reports.
                            if (cursor.getString(17).equals("Q"))
                                values.put("IsCard", "M");

                            values.put("RecordTime", AR_TimeSU);
                            values.put("AR_TimeStamp", commsn);

                            Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str=?", new String[]{DID_Str, log_fid[i]}, mContext, false,
                                    values, "tbClientList");

                            values.clear();
                            values.put("CommSeq_SN", commsn);
                            Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, mContext, false,
                                    values, "tbDeviceList");


                            if (GlobalVar.DeviceProtocol < 7) {
                                Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight where DID_Str='" + DID_Str + "' and FID_Str='" + log_fid[i] + "'", null,
                                        mContext, false, null, "");
                                AccessRight.ByteToDBAccess(accessRightBytes, new byte[0], DID_Str, log_fid[i], log_sn, "");
                            }
                            // Column 13 of the stored row is compared with the entry's SN; a
                            // stored "ffff" causes the row to be rebuilt, and any other mismatch
                            // leaves it as it is.
                            String log_sn_fid_str = cursor.getString(13);
                            if (!log_sn_fid_str.equals(log_sn_s)) {
                                if (log_sn_fid_str.equals("ffff")) {
                                    file_stream.writeText_continue("Info1", "Response_delete.txt",
                                            "ffff, DID_Str: " + DID_Str + ", SN:" + log_sn_s + ", FID: " + log_fid[i] + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                                    Infos.singleton().W_db_Open("Delete", "Delete from tbClientList where DID_Str='" + DID_Str + "' and FID_Str='" + log_fid[i] + "'", null,
                                            mContext, false, null, "");

                                    // Also removes any other row of this device that already holds
                                    // the same SN, so the rebuilt row is the only one with it.
                                    Infos.singleton().W_db_Open("Delete", "Delete from tbClientList where DID_Str='" + DID_Str + "' and SN_Str='" + log_sn_s + "'", null,
                                            mContext, false, null, "");// avoid the same sn
                                    commsn = mDBInfos.getCommSN(DID_Str);
                                    clientsq = mDBInfos.getClientSeqNObyFID(DID_Str, log_fid[i]);

                                    if (commsn <= 0)
                                        commsn = 0;

                                    // The rebuilt row is appended with an empty nickname, which
                                    // the update below then sets.
                                    Infos.singleton().appendClientList(DID, "", log_sn, UserName, "Y",
                                            "", System.currentTimeMillis(), "", "", "",
                                            "", "", newFid, log_fid[i], ClientType, null, null, null,
                                            0L, 0L, "", "", "",
                                            "1", commsn, "1", "1", access_type, "tbClientList");

                                    values = new ContentValues();
                                    values.put("Unread", "1");
                                    values.put("NickNM", nickNameStr);
                                    values.put("AR_TimeStamp", commsn);

                                    Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, log_fid[i]}, mContext, false,
                                            values, "tbClientList");
                                    values = new ContentValues();
                                    values.put("CommSeq_SN", commsn);
                                    Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, mContext, false,
                                            values, "tbDeviceList");

                                    if (GlobalVar.DeviceProtocol < 7) {
                                        if (GlobalVar.DeviceProtocol < 7) {
                                            Cursor WsaveCursor = Infos.singleton().W_db_Open("Run", "SELECT * from tbAccessRight where DID_Str='' and FID_Str=''", null,
                                                    mContext, true, null, "");
                                            Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight where DID_Str='" + DID_Str + "' and FID_Str='" + log_fid[i] + "'", null,
                                                    mContext, false, null, "");
                                            AccessRight.ByteToDBAccess(accessRightBytes, new byte[0], DID_Str, log_fid[i], log_sn, "");
                                            WsaveCursor.close();
                                        }
                                    }
                                }
                            }
                        }// end of new user
                        cursor.close();

                        // Suspend state is written to the four-byte table when AR_type is 1 and to
                        // tbAccessRight otherwise; AR_type keeps the last value read, and below
                        // protocol 7 it stays 0.
                        if (AR_type == 0x01)// 4 byte access right
                        {
                            // Mask bit 0x04 with control bit 0x04 set suspends (AccessStatus 1,
                            // SuspendFlag 1); with control bit 0x04 clear it resumes (both 0);
                            // without the mask bit nothing changes.
                            if ((mask[0] & (byte) 0x04) == (byte) 0x04 && (Entry_ctrl_byte[0] & (byte) 0x04) == (byte) 0x04) {
                                ContentValues values = new ContentValues();
                                values.put("AccessStatus", "1");
                                Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, log_fid[i]},
                                        mContext, false, values, "tbAccessRight_4byte");

                                values.clear();
                                values.put("SuspendFlag", "1");
                                values.put("SuspendSync", "0");
                                CoreDB.Null_dataA_temp();
                                Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, log_fid[i]},
                                        mContext, false, values, "tbClientList");
                            } else if ((mask[0] & (byte) 0x04) == (byte) 0x04 && (Entry_ctrl_byte[0] & (byte) 0x04) == (byte) 0x00) {
                                ContentValues values = new ContentValues();
                                values.put("AccessStatus", "0");
                                Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, log_fid[i]},
                                        mContext, false, values, "tbAccessRight_4byte");

                                values.clear();
                                values.put("SuspendFlag", "0");
                                values.put("SuspendSync", "0");
                                CoreDB.Null_dataA_temp();
                                Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, log_fid[i]},
                                        mContext, false, values, "tbClientList");
                            }
                        } else {
                            // Same suspend rule as above, applied to tbAccessRight.
                            if ((mask[0] & (byte) 0x04) == (byte) 0x04 && (Entry_ctrl_byte[0] & (byte) 0x04) == (byte) 0x04) {
                                ContentValues values = new ContentValues();
                                values.put("AccessStatus", "1");
                                Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, log_fid[i]},
                                        mContext, false, values, "tbAccessRight");

                                values.clear();
                                values.put("SuspendFlag", "1");
                                values.put("SuspendSync", "0");
                                CoreDB.Null_dataA_temp();
                                Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, log_fid[i]},
                                        mContext, false, values, "tbClientList");
                            } else if ((mask[0] & (byte) 0x04) == (byte) 0x04 && (Entry_ctrl_byte[0] & (byte) 0x04) == (byte) 0x00) {
                                ContentValues values = new ContentValues();
                                values.put("AccessStatus", "0");
                                Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, log_fid[i]},
                                        mContext, false, values, "tbAccessRight");

                                values.clear();
                                values.put("SuspendFlag", "0");
                                values.put("SuspendSync", "0");
                                CoreDB.Null_dataA_temp();
                                Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, log_fid[i]},
                                        mContext, false, values, "tbClientList");
                            }
                        }

                        // With control bit 0x01 set, this device's log table gets the current
                        // nickname (or the lock name) on every row with this FID.
                        if ((Entry_ctrl_byte[0] & (byte) 0x01) != (byte) 0x00) {
                            ContentValues local_values = new ContentValues();
                            if (nickNameStr.equals(""))
                                local_values.put("UserNM", UserName);
                            else
                                local_values.put("UserNM", nickNameStr);

                            Infos.singleton().W_db_Open("Update", "FID_Str=?", new String[]{log_fid[i]}, mContext, false,
                                    local_values, "tbLog_" + DID_Str);
                        }

                        // Below protocol 7, InsertAccessDB runs only once, for the last entry, and
                        // bit 0x02 in both mask1 and control1 sets AccessStatus 1 for clients that
                        // need the check.
                        if (GlobalVar.DeviceProtocol < 7)// check access right
                        {
                            if (i == clientQty - 1)
                                AccessRight.InsertAccessDB(DID_Str, log_fid[i], log_sn, mContext);
                            if (Re_sync_Client)// Check Access right
                            {
                                if ((mask1[0] & (byte) 0x02) == (byte) 0x02 && (Entry_ctrl_byte1[0] & (byte) 0x02) == (byte) 0x02) {
                                    ContentValues values = new ContentValues();
                                    values.put("AccessStatus", "1");
                                    Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, log_fid[i]},
                                            mContext, false, values, "tbAccessRight");
                                }
                            }
                        }
                    }
                }

                if (clientQty == 0)// lock reports no client
                {
                    // Removes rows marked DeleteNow='1' except those with SN '00' or '0000', plus
                    // this device's 'E' rows in tbTempPRC_TID.
                    Infos.singleton().W_db_Open("Delete", "Delete from tbClientList where SN_Str<> '0000' and SN_Str<>'00' and DID_Str= ? and DeleteNow='1' ",
                            new String[]{DID_Str}, mContext, false, null, "");

                    Infos.singleton().W_db_Open("Delete", "Delete from tbTempPRC_TID where Admin_Client='E' and DID_Str= ? ",
                            new String[]{DID_Str}, mContext, false, null, "");
                }

                // The OTA helpers run after the whole client list has been applied, using the
                // device's rolling number as the client total.
                int totalClientNum = Infos.singleton(mContext).getAdminRollingNO(DID_Str);
                OTA_Sync.OTA_Sync_Client(mContext, DID_Str, totalClientNum);
                OTA_Sync.OTA_Check_Inherit(mContext, DID_Str);
                if (showlog) {
                    LogShow.Log_Show("Parse: ", "DID_Str: " + DID_Str + "Client Qty:" + Integer.toString(clientQty) + "\n" +
                            "LogQty: " + Integer.toString(logQty) + "\nMask: " + String_Byte.bytArrayToHex(mask) + "\nMask1: " + String_Byte.bytArrayToHex(mask1) +
                            "\nEntry_ctrl_byte: " + String_Byte.bytArrayToHex(Entry_ctrl_byte) + "\nEntry_ctrl_byte1: " + String_Byte.bytArrayToHex(Entry_ctrl_byte1) + "\nClientUserNM: " + new String(clientUserNm) + "\nnew_FID: " + String_Byte.bytArrayToHex(newFid) + "\n");
                }

            }
        }


        // SubSteupBegin places the log block after the client area; for example protocol version
        // 0x80 0x04, 2 clients and temp_offset 0 give 0+10+21+4 = 35.
        int GK_new_btn = 0;
        if (Arrays.equals(GlobalVar.Protocol_Version, new byte[]{(byte) 0x80, 0x04}))
            GK_new_btn = 5;
        else
            GK_new_btn = 3;
        int SubSteupBegin = (temp_offset + clientQty * GK_new_btn + 21) + 4;

        ContentValues values;

        values = new ContentValues();
        // Runs in both modes, after the client walk.
        values.put("HideLock", "1");
        Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, mContext, false, values,
                "tbDeviceList");

        values = new ContentValues();
        // Log rows of this device with LogSN '-2' are changed to '-1'.
        values.put("LogSN", "-1");
        Infos.singleton().W_db_Open("Update", "DID_Str=? and LogSN='-2'", new String[]{DID_Str}, mContext, false, values,
                "tbLog");

        boolean ShowDialog = false;
        ContentValues deviceInfo = new ContentValues();

        int BatteryLev = 4;

        // The byte at MimeType length + 3 is masked to its two high bits; the values 0x00, 0x40,
        // 0x80 and 0xc0 become levels 4, 3, 2 and 1.
        BatteryLev = (int) String_Byte.BytesToInt(new byte[]{0, 0, 0, (byte) (protocol[GlobalVar.MimeType.length() + 3] & (byte) (0xc0))});
        if (BatteryLev == 0)
            BatteryLev = 4;
        else if (BatteryLev == 0x40)
            BatteryLev = 3;
        else if (BatteryLev == 0x80)
            BatteryLev = 2;
        else if (BatteryLev == 0xc0)
            BatteryLev = 1;

        GlobalVar.MK_lowBattery = BatteryLev;
        // The low-battery check is shown later only when the stored flag for the device is not
        // "1".
        if (!Infos.singleton().getBatt_Low(DID_Str).equals("1"))
            ShowDialog = true;

        deviceInfo.put("MimeType", GlobalVar.MimeType);
        // LowBattery is written only for levels below 5.
        if (BatteryLev < 5)
            deviceInfo.put("LowBattery", Integer.toString(BatteryLev));

        // Battery date is stored as whole seconds since the epoch.
        int BatteryDate = (int) (System.currentTimeMillis() / 1000);

        if (GlobalVar.OTA_Enable)
            deviceInfo.put("OTA_Lock", "1");
        else
            deviceInfo.put("OTA_Lock", "0");

        deviceInfo.put("BatteryDate", BatteryDate);

        Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, mContext, false, deviceInfo,
                "tbDeviceList");
        int currentLogEventTime = 0;
        byte[] samePart = null;
        byte[] cipher = null;

        // The log block has 4 header bytes at same_start, and the records follow at cipher_start;
        // with SubSteupBegin 35 these are bytes 45 and 49.
        if (logQty != 0) {
            int cipher_start = SubSteupBegin + Code_Offset;
            // Rejects an offset outside the frame before any copy, so the array lengths below
            // cannot be negative.
            if (cipher_start < 4 || cipher_start > protocol.length)
                throw new Exception("Invalid log offset: " + cipher_start);
            cipher = new byte[protocol.length - cipher_start];
            int same_start = SubSteupBegin - 4 + Code_Offset;
            samePart = new byte[protocol.length - same_start];
            byte[] baseLock_key = Infos.singleton().getDID_FID_Key(DID_Str);
            // From protocol 17 on, the record bytes are decrypted with the device's stored key
            // through the NDK AES call, and the 4 header bytes are put in front of the plaintext
            // so both forms share one layout.
            if (GlobalVar.DeviceProtocol >= 17) {
                for (int i = 0; i < cipher.length; i++)
                    cipher[i] = protocol[cipher_start + i];
                byte[] from_lock_log = NDKactivity.CallAesDecrypt(baseLock_key, cipher);
                samePart = new byte[from_lock_log.length + 4];
                for (int i = 0; i < 4; i++)
                    samePart[i] = protocol[same_start + i];
                for (int i = 4; i < samePart.length; i++)
                    samePart[i] = from_lock_log[i - 4];
            } else {
                for (int i = 0; i < samePart.length; i++)
                    samePart[i] = protocol[same_start + i];
            }
            if ((clientQty == 0) || ((protocol.length >= (SubSteupBegin - 1 + Code_Offset)))) {
                // The first four header bytes are the starting log number that LogParse_General
                // adds the record index to.
                byte[] SN_byte = {samePart[0], samePart[1], samePart[2], samePart[3]};
                currentLogEventTime = (int) String_Byte.BytesToInt(SN_byte);
            }
        }

        if (ShowDialog)
            QuaretorMain_1.CheckLowBattery(DID_Str);


        GlobalVar.ble_Done = true;

        // Client sync with logs forwards them to the server instead of storing them, and only this
        // path returns true; the non-short-circuit & evaluates both operands.
        if ((GlobalVar.ble_Comm.equals("Client_Sync")) & (logQty > 0)) {
            if (GlobalVar.DeviceProtocol >= 17) {
                // Request payload: log count byte, 4 header bytes, then the still-encrypted
                // records; 3 logs with 32 cipher bytes give a 37-byte array.
                byte[] new_log = new byte[cipher.length + 1 + 4]; // log count, first log index, encrypted logs
                new_log[0] = (byte) logQty;
                for (int i = 0; i < 4; i++)
                    new_log[i + 1] = protocol[SubSteupBegin - 4 + Code_Offset + i];

                for (int i = 0; i < cipher.length; i++)
                    new_log[i + 5] = cipher[i];

                String log_hex = String_Byte.bytArrayToHex(new_log);
                Request_AddEncryptedLogs add_log = new Request_AddEncryptedLogs(mContext, DID_Str, log_hex);
                PendingRequestMaker.singleton(mContext).put(add_log);
                PendingRequestService.start(mContext);
            } else
                Client_Sync_Log(DID_Str, logQty, SubSteupBegin, Code_Offset, protocol, currentLogEventTime + logQty - 1, BatteryLev);

            return true;
        } else {
            byte[] ToSync = new byte[2];
            long[] log_event_time = new long[1];

            if (logQty != 0) {
                // Records are parsed from samePart with the header at 0..3, and showNotification
                // is false, so this path raises no per-log notifications.
                LogParse_General(samePart, logQty, DID_Str, currentLogEventTime, GlobalVar.DeviceProtocol >= 17, false);
                NowTime[0] = log_event_time[0];


                if (showlog) {
                    LogShow.Log_Show("Parse: ", "DID_Str: " + DID_Str + "Now_FID_Str:" + "\n" +
                            "UserNM:" + Integer.toString(clientQty) + "\nDID_FID_SN_Log: " + String_Byte.bytArrayToHex(ToSync) + "\nLogSN: " + Integer.toString(0)
                            + "\nLogState: " + Integer.toString(0) + "\nhalf_FID: " + "\n");
                }
            }
            values = new ContentValues();
            // Stamps the current time on every tbLog row of this device.
            values.put("EventTime", System.currentTimeMillis());
            Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, mContext, false, values,
                    "tbLog");

            // When no M, O or P client with an SN other than '00' or '0000' remains, the device is
            // marked as having no phone client.
            String tmp = "select DID_Str from tbClientList where  (IsCard='M' or IsCard='O' or IsCard='P') and (SN_Str<>'00' and SN_Str<>'0000') and DID_Str='" + DID_Str + "'";
            cursor = Infos.singleton().W_db_Open("Run", tmp, null, mContext, true, null, "");
            if (cursor.getCount() == 0) {
                values = new ContentValues();
                values.put("PhoneClient", "0");
                Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, mContext, false, values,
                        "tbDeviceList");
            }

            cursor.close();
            // Running total across calls, increased by this frame's log count.
            API_Device_Oriented.GetLogQty = API_Device_Oriented.GetLogQty + logQty;

            getAgen.getAgent_time(DID_Str, mContext);

            // The delayed refresh is skipped for "Command_IPA" mode.
            if (!GlobalVar.ble_Comm.equals("Command_IPA"))
                MyApp.handler_event_UI.postDelayed(UpDateUI, 2000);
        }

        return false;
    }

    /**
     * Builds one Request_AddLog per record and puts it in the pending-request store; index_offset
     * starts at SubSteupBegin and log_start_offset at Code_Offset, so the first record begins
     * right after the 4 header bytes.
     */
    private static void Client_Sync_Log(String DID_Str, int logQty, int index_offset, int log_start_offset, byte[] Protocol, int currentSN, int BatteryLev) {
        byte[] add_log = {0x18};
        byte[] unlock_add = {0x19};
        byte[] lock_add = {0x1a};

        byte[][] fid_Unlock = new byte[logQty][16];
        byte[] log_sn = new byte[2];

        // Positions follow the pattern start + i*7 + JJ: SN at 0..1, state at 2, time at 3..6,
        // then an 8-byte field for some states.
        int JJ = 0; // extra bytes of the half FID entries read so far
        int fid_count = 0;
        for (int i = 0; i < logQty; i++) {
            byte[] midCode = new byte[8];
            log_sn[0] = Protocol[log_start_offset + i * 7 + index_offset + JJ];
            log_sn[1] = Protocol[log_start_offset + 1 + i * 7 + index_offset + JJ];
            String log_sn_str = Integer.toString((int) String_Byte.BytesToInt(new byte[]{0, 0, log_sn[0], log_sn[1]}));

            byte[] timeStamp = new byte[4];
            byte[] log_state = new byte[]{0, 0, 0, Protocol[log_start_offset + 2 + i * 7 + index_offset + JJ]};
            // State 0x0c is reported as 1.
            if (log_state[3] == 0x0c)
                log_state = new byte[]{0, 0, 0, (byte) 0x01};
            String log_state_str = Integer.toString((int) String_Byte.BytesToInt(log_state));
            for (int a = 0; a < 4; a++)
                timeStamp[a] = Protocol[log_start_offset + 3 + i * 7 + a + index_offset + JJ];

            String half_fid = "";

            // States 0x3a to 0x3d carry 8 more bytes, which become half_fid, and JJ moves every
            // later record by 8.
            if (log_state[3] == 0x3a || log_state[3] == 0x3B || log_state[3] == 0x3c || log_state[3] == 0x3d) {
                for (int m = 0; m < 8; m++)
                    midCode[m] = Protocol[log_start_offset + 7 + i * 7 + m + index_offset + JJ];
                half_fid = String_Byte.bytArrayToHex(midCode);
                JJ += 8;
            }

            // States 0x18, 0x19 and 0x1a carry 16 FID bytes, and index_offset grows by 16 so that
            // later records are read past them.
            if (log_state[3] == add_log[0] || log_state[3] == unlock_add[0] || log_state[3] == lock_add[0]) {
                for (int k = 0; k < 16; k++) {
                    fid_Unlock[fid_count][k] = Protocol[log_start_offset + 6 + i * 6 + k + index_offset + JJ];
                }
                fid_count++;
                index_offset += 16;
            }

            // A negative stamp is made positive before being converted from seconds to
            // milliseconds.
            long time_long = String_Byte.BytesToInt(timeStamp);
            if (time_long < 0)
                time_long *= -1;


            String time_string = Long.toString(time_long * 1000);

            // Counts back from the last log number so that record i gets currentSN - logQty + i +
            // 1.
            int lock_log_sn = currentSN - logQty + i + 1;
            String clientFID = Infos.singleton().getAdminFID(DID_Str);
            String clientRolling = Integer.toString(Infos.singleton().getClientRolling(DID_Str));
            String lockRolling = Integer.toString(BatteryLev);

            // The battery level is sent in the lockRolling position, and the request also carries
            // the admin FID and client rolling number read from the store.
            Request_AddLog addLog = new Request_AddLog(mContext, DID_Str, "2", log_state_str, time_string, Integer.toString(lock_log_sn), "2", lockRolling, clientFID, clientRolling, log_sn_str, half_fid);
            PendingRequestMaker.singleton(mContext).put(addLog);
        }
    }

    /**
     * Protocol here starts with 4 header bytes followed by records; a new_pro record has 8 fixed
     * bytes (SN 4-5, control 6, state 7, time 8..11) and an older one has 7 (SN 4-5, state 6, time
     * 7..10).
     */
    public static void LogParse_General(byte[] Protocol, int logQty, String DID_Str, int currentSN, boolean new_pro, boolean showNotification) {
        int lockIndex = new ParamConvert(MyApp.mContext).getIndexByDID(DID_Str);
        int listnum = 7;
        if (new_pro)
            listnum = 8;

        Cursor mCursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbLog where DID_Str= ? order by EventTime Desc ",
                new String[]{DID_Str}, mContext, true, null, "");
        mCursor.moveToFirst();
        long max_logEventTime = 0;

        // Newest stored event time for the device, used to date records that report no time; "0"
        // and strings starting with "1970" are ignored.
        if (mCursor.getCount() > 0 && !mCursor.getString(1).equals("0") && !(mCursor.getString(1).startsWith("1970")))
            max_logEventTime = Long.valueOf(mCursor.getString(1));
        mCursor.close();

        byte[][] fid_Unlock = new byte[logQty][16];
        byte[] connect_sn = new byte[2];
        long[] TimeLong = new long[1];
        byte[] time_array = new byte[4];
        byte[] unlock_add = {0x19};
        byte[] lock_add = {0x1a};
        byte[] DID_byte = String_Byte.HextoByteArray(DID_Str);
        String FID_Str = "";
        String half_FID = "";
        int index_sn = 4;
        int JJ = 0;
        int fid_count = 0;
        int ControlBit = 0;
        long last_time = 0;

        for (int i = 0; i < logQty; i++) {
            byte[] midCode = new byte[8];
            FID_Str = "";
            half_FID = "";
            int target_offset = i * listnum;
            // Every record offset adds JJ and grows with index_sn, so the extra bytes read for
            // earlier records move the later ones.
            connect_sn[0] = Protocol[index_sn + target_offset + JJ];
            connect_sn[1] = Protocol[index_sn + 1 + target_offset + JJ];
            if (new_pro)// control bit only in the new protocol
                ControlBit = Protocol[index_sn + 2 + target_offset + JJ] & 1;

            byte[] log_state = new byte[4];
            int state_offset = (new_pro ? 1 : 0) + index_sn;
            log_state[3] = Protocol[state_offset + 2 + target_offset + JJ];
            if (log_state[3] == 0x0C)// old lock state 0x0C is open
                log_state = new byte[]{0, 0, 0, 1};
            // The state byte as an int, used for the 58..61 and notification checks; 0x0c has
            // already become 1.
            int newstate = (int) String_Byte.BytesToInt(log_state);

            for (int a = 0; a < 4; a++)
                time_array[a] = Protocol[state_offset + 3 + target_offset + a + JJ];

            TimeLong[0] = String_Byte.BytesToInt(time_array);
            // Stored times are in milliseconds.
            TimeLong[0] *= 1000L;

            // States 0x3a to 0x3d carry an 8-byte field at state_offset+7, used as half FID or
            // code; JJ moves later records by 8.
            if (log_state[3] == 0x3a || log_state[3] == 0x3B || log_state[3] == 0x3c || log_state[3] == 0x3d) {
                for (int k = 0; k < 8; k++)
                    midCode[k] = Protocol[state_offset + k + 7 + target_offset + JJ];
                JJ += 8;
            }

            // a log without time takes the latest known event time
            if (TimeLong[0] == 0) {
                // Uses the later of the stored maximum and the previous record's time; with a
                // stored maximum of 5000, times 0, 9000, 0 become 5000, 9000, 9000.
                if (max_logEventTime > last_time)
                    TimeLong[0] = max_logEventTime;
                else
                    TimeLong[0] = last_time;
            }
            last_time = TimeLong[0];

            String SN_Str = String_Byte.bytArrayToHex(connect_sn);
            // The record's SN selects the client row; from it CID comes from column 8 (or column 4
            // when empty) and FID from column 16.
            Cursor allFid = Infos.singleton().W_db_Open("Run", "select * from tbClientList where DID_Str=? and SN_Str=?",
                    new String[]{DID_Str, SN_Str}, mContext, true, null, "");
            allFid.moveToFirst();

            String CID;
            if (allFid.getCount() > 0) {
                // States 0x0e, 0x16, 0x42 and 0x43 look in the delete list first, even when a
                // current client has this SN.
                if (log_state[3] != (byte) 0x0e && log_state[3] != (byte) 0x16 && log_state[3] != (byte) 0x42 && log_state[3] != (byte) 0x43) {
                    CID = allFid.getString(8);
                    FID_Str = allFid.getString(16);
                    String_Byte.HextoByteArray(FID_Str);
                    if (CID.equals(""))
                        CID = allFid.getString(4);
                } else if (Arrays.equals(connect_sn, new byte[]{0, 0})) {
                    CID = "";
                } else {
                    Cursor mSyCursor = Infos.singleton().W_db_Open("Run", "select * from tbDeleteList " +
                            "where DID_Str=? and SN_Str=?", new String[]{DID_Str, SN_Str}, mContext, true, null, "");
                    if (mSyCursor.getCount() > 0) {
                        file_stream.writeText_continue("Info", "LogSN.txt", "1st delete_cursor : " + Integer.toString(mSyCursor.getCount()) + "\n", true);
                        mSyCursor.moveToFirst();
                        CID = mSyCursor.getString(1);
                        FID_Str = mSyCursor.getString(4);
                        mSyCursor.close();
                    } else {
                        mSyCursor.close();
                        mCursor = Infos.singleton().W_db_Open("Run", "select * from tbClientList where DID_Str=? and SN_Str=?",
                                new String[]{DID_Str, SN_Str}, mContext, true, null, "");
                        mCursor.moveToFirst();
                        if (mCursor.getCount() > 0) {
                            file_stream.writeText_continue("Info", "LogSN.txt", "2nd delete_cursor : " + Integer.toString(mCursor.getCount()) + "\n", true);
                            CID = mCursor.getString(4);
                            FID_Str = mCursor.getString(16);
                        } else
                            CID = "";
                        mCursor.close();
                    }
                }
            } else if (Arrays.equals(connect_sn, new byte[]{0, 0})) {
                CID = "";
            } else// client not found => search the deleted clients
            {
                Cursor DeletedClient = Infos.singleton().W_db_Open("Run", "select * from tbDeleteList " +
                        "where DID_Str=? and SN_Str=?", new String[]{DID_Str, SN_Str}, mContext, true, null, "");
                if (DeletedClient.getCount() <= 0) {
                    CID = "";
                    DeletedClient.close();
                } else {
                    // The last matching deleted row is used; for state 0x16 the name stays empty,
                    // but the FID is still taken.
                    DeletedClient.moveToLast();
                    CID = log_state[3] != 0x16 ? DeletedClient.getString(1) : "";
                    FID_Str = DeletedClient.getString(4);
                    DeletedClient.close();
                }
            }
            allFid.close();

            // States 0x19 and 0x1a carry 16 FID bytes after the record, and index_sn grows by 16
            // for the following records.
            if (log_state[3] == unlock_add[0] || log_state[3] == lock_add[0]) {
                for (int k = 0; k < 16; k++) {
                    fid_Unlock[fid_count][k] = Protocol[(i + 1) * listnum + state_offset + k + JJ];
                }
                fid_count++;
                index_sn += 16;
            }

            // With no FID found, the SN string is used in its place.
            if (FID_Str.equals(""))
                FID_Str = SN_Str;

            // State 0x30 raises the "OverriderPassage" notification whether or not
            // showNotification is set.
            if (log_state[3] == 0x30) {
                NotificationMM.NotificationShow("OverriderPassage", DID_Str, Infos.singleton().getLockNameByDID(DID_Str), "", MyApp.mContext);
            }

            // States 129 and 13 are never stored.
            if (log_state[3] != (byte) 129 && log_state[3] != 13) {
                // Log number = header start + record index; a record whose number already exists
                // in the device's log table is skipped, so parsing the same frame again adds no
                // duplicates.
                int LogSN = currentSN + i;
                String selectHalfFidSql = "select LogSN from " + "tbLog_" + DID_Str + " where LogSN=" + "'" + Integer.toString(LogSN) + "'";
                Cursor FidExistCursor = Infos.singleton().W_db_Open("Run", selectHalfFidSql, null, mContext, true, null, "");//select log by sn to decide insert log
                int existCount = FidExistCursor.getCount();
                FidExistCursor.close();
                if (existCount == 0) {

                    String nickNM = NewShowUI.NoNameLog(log_state[3], CID);

                    if (log_state[3] == 0x0C)
                        log_state[3] = 0x01;

                    if (newstate != 58 && newstate != 59) {
                        // For states 60 and 61 the first 4 bytes of the field form a code; the
                        // digit count is max minus min plus 1 from the lock's parameters, so min 4
                        // and max 8 give 5 digits rendered in mode 0, and only 4 digits uses mode
                        // 1.
                        if (newstate == 60 || newstate == 61) {
                            half_FID = String_Byte.bytArrayToHex(midCode);
                            long code = String_Byte.BytesToInt(new byte[]{midCode[0], midCode[1], midCode[2], midCode[3]});
                            nickNM = Long.toString(code);
                            if (lockIndex > -1) {
                                int digit = MyApp.getParam.code_max_digit.get(lockIndex).intValue()
                                        - MyApp.getParam.code_min_digit.get(lockIndex).intValue() + 1;
                                if (digit == 4)
                                    nickNM = String_Byte.DecimalToAny(code, digit, 1);
                                else
                                    nickNM = String_Byte.DecimalToAny(code, digit, 0);
                            }
                        }

                        Infos.singleton().appendLog(TimeLong[0], nickNM, newstate, DID_byte, FID_Str, LogSN, "", "", "0", half_FID, ControlBit, SN_Str, "tbLog");

                        if (showNotification) {
                            boolean always_notify;
                            // States 75, 82 and 83 always notify, with 75 renamed by lock type;
                            // the others notify only when the FID is not the local user's.
                            if (newstate != 75 && newstate != 82 && newstate != 83) {
                                always_notify = false;
                            } else {
                                if (newstate == 75 && DID_Str != null && !DID_Str.equals("")) {
                                    if (new ParamConvert(MyApp.mContext).IsCodeLock(DID_Str))
                                        nickNM = mContext.getString(R.string.NetCode);
                                    else
                                        nickNM = mContext.getString(R.string.VariCode);
                                }
                                always_notify = true;
                            }

                            if (always_notify || !Infos.singleton().getFid().equals(FID_Str)) {
                                NotificationMM.NotificationLog(DID_Str, FID_Str, Infos.singleton().getLockNameByDID(DID_Str), nickNM, newstate, TimeLong[0], MyApp.mContext);
                            }

                            // a lock event closes the remote share dialog
                            if (MyApp.ShowRemoteUI.size() > 0 && MyApp.ShowRemoteUI.indexOf(DID_Str) > -1) {
                                // Clears the whole list, not only this device, before closing the
                                // remote message.
                                MyApp.ShowRemoteUI.clear();
                                QuaretorActivity.CloseRemoteMsg(newstate, DID_Str, false);
                            }
                        }
                    } else {
                        String half_fid = String_Byte.bytArrayToHex(midCode);
                        // State 58 stores the 8-byte half in the FID column with the SN as name; a
                        // later 59 record looks for it.
                        if (newstate == 58) {
                            Infos.singleton().appendLog(TimeLong[0], SN_Str, newstate, DID_byte, half_fid, LogSN, "", "", "0", "", 0, SN_Str, "tbLog");
                            file_stream.writeText_continue("Info1", "log_58.txt",
                                    "SN_Str: " + SN_Str + ", LogState: " + newstate + ", half_FID: " + half_fid + "\n", true);
                        } else if (newstate == 59) {
                            // State 59 joins the newest stored 58 half with its own half into a
                            // full FID, and gives that client the record's SN in both the client
                            // list and the delete list; with no 58 row the record is not stored.
                            Cursor halfCursor = Infos.singleton().W_db_Open("Run",
                                    "SELECT FID_Str FROM tbLog_" + DID_Str + " where Event=58 order by SN DESC limit 1", null,
                                    MyApp.mContext, true, null, "");
                            halfCursor.moveToLast();
                            if (halfCursor.getCount() > 0) {
                                String full_fid = halfCursor.getString(0) + half_fid;
                                String new_sn = String_Byte.bytArrayToHex(connect_sn);
                                ContentValues values = new ContentValues();
                                byte[] UserID = String_Byte.HextoByteArray(new_sn);
                                values.put("SN_Str", new_sn);
                                values.put("UserID", UserID);
                                Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, full_fid},
                                        MyApp.mContext, false, values, "tbClientList");
                                values.clear();
                                values.put("SN_Str", new_sn);
                                Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, full_fid},
                                        MyApp.mContext, false, values, "tbDeleteList");
                                Infos.singleton().appendLog(TimeLong[0], new_sn, newstate, DID_byte, half_fid, LogSN, "", "", "0", "", 0, new_sn, "tbLog");
                                file_stream.writeText_continue("Info1", "log_58.txt",
                                        "SN_Str: " + SN_Str + ", LogState: " + newstate + ", half_FID: " + half_fid + "\n", true);
                            }
                            halfCursor.close();
                        }
                    }
                }
            }
        }
    }
}
