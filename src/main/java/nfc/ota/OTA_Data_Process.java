/*
 * Applies server-pushed OTA records for locks to the local SQLite tables, with every read and
 * write going through the Infos singleton's W_db_Open and append helpers. OTA_Data_Transfer sends
 * an "Add" record to OTA_TID_Transfer and an "Update" record to OTA_AccessUpdate. The other static
 * methods handle client credentials, co-owner changes, deletions, lock logs, renames, admin FID
 * changes and a full app reset. Most handlers first compare the incoming rolling number and
 * sequence number with the ones stored for the lock (delete roll and seq, admin roll, client seq
 * by FID) and write only when the incoming pair is newer. sub_SavePRC_DB runs the account lookup
 * and SavePRC_DB on a background thread and then posts a UI refresh. Shared state lives in the
 * database, in MyApp statics and in the static temp_AccessData fields that SavePRC_DB resets.
 */
package nfc.ota;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Base64;

import quaretor.server.backup.ConvertMap;
import quaretor.server.xml.ParamConvert;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.P2P_Activity;
import com.melrato.keybutler.accessright.NDK_Convert2AccessData;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.controller.Invalid_Account;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.LockInfo;
import com.melrato.keybutler.ota.model.Log;
import com.melrato.keybutler.ota.model.PublicAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.ui.NotificationSender;

import general.ssl.nfc.Call_SSL;
import general.ssl.nfc.RSA_Encrypt;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.NoSuchPaddingException;

import nfc.api.API_DBHelper;
import nfc.api.API_General_Fun;
import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.DB_Operation;
import nfc.api.GlobalVar;
import nfc.api.general_fun.ClearAll_Data;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.api.notification.NotificationMM;
import nfc.ndk.fun.NDKactivity;

import ralroRio.nfc.AppSetupActivity;

/**
 * Has only static methods and no fields, so all persisted state passes through Infos and the
 * tables it opens, and callers never create an instance.
 */
public class OTA_Data_Process {

    /**
     * Returns whatever the chosen handler returns, which is null on success, or "1" as a string
     * when the mode is not recognised or a handler throws. A null mode also ends as "1", because
     * the equals call sits inside the try.
     */
    public static String OTA_Data_Transfer(Credential credential, String email,
                                           String username, String nickname,
                                           LockInfo Mlockinfo, Context context, String mode) throws IOException {
        int result;
        try {
            // Exceptions from the handlers are caught below, including NumberFormatException from
            // parsing rolling or sequence numbers and cursor errors on empty results. Such cases
            // therefore come back as "1" and never reach the caller as exceptions.
            if (mode.equals("Add")) {
                return OTA_TID_Transfer(credential, email, username, nickname, Mlockinfo, context);
            } else if (mode.equals("Update")) {
                return OTA_AccessUpdate(credential, email, context);
            }
        } catch (Exception e) {
            new LogException(e);
            result = 1;
            return String.valueOf(result);
        }
        // Reached only when mode is neither "Add" nor "Update", compared case-sensitively, so for
        // example "add" gives "1" and nothing is written.
        result = 1;
        return String.valueOf(result);
    }

    /**
     * 取得從Server讀取到的OTA存取權
     *
     * @return AccessData存取權明文
     * @throws IOException
     */
    public static AccessData OTA_GetAccessData(Credential credential, Context context) throws IOException {
        // Decodes the decrypted access-right hex into bytes and hands them to the native
        // converter. Any failure, such as bad hex or a converter error, is logged and gives null,
        // so callers must check for null.
        try {
            byte[] tempToken = String_Byte.HextoByteArray(credential.dec_access_right);

            NDK_Convert2AccessData data = new NDK_Convert2AccessData();
            return data.Byte2AccessData(tempToken);
        } catch (Exception e) {
            new LogException(e);
        }
        return null;
    }

    /**
     * 當Client取得來自OTA新增的TID，會從此function做DB插入動作
     *
     * @param context
     */
    public static String OTA_TID_Transfer(Credential credential, String email,
                                          String username, String nickname,
                                          LockInfo Mlockinfo, Context context) {
        // The two flags are always set together by the newer-record test below. When they stay
        // false nothing is written and the method returns "01"; when they are true the lock's rows
        // are rebuilt and the method returns null.
        boolean bln_delete_roll = false;
        boolean bln_init_tbparam = false;

        //tbDeviceList
        String did = Mlockinfo.DID;
        String name = Mlockinfo.name;
        String mac_address = Mlockinfo.mac_address;

        //tbPRC_TID
        String s2_did_tid_key = credential.S2_DID_TID_Key;
        String did_tid_sn = credential.DID_TID_SN;
        String rolling_number = credential.rolling_number;

        //tbAccessRight
        String seq_number = credential.seq_number;
        String enc_access_right = credential.enc_access_right; //access_right
        String dec_access_right = credential.dec_access_right; //access_right tbAR
        String lock_firmware_version = credential.version;
        String did_login_hash = credential.login_hash;
        // A missing firmware version becomes an empty string, so the device row always gets a
        // non-null value for it.
        String pincode_firmware = credential.firmware_version != null ? credential.firmware_version : "";
        String client_type = Integer.toString(credential.client_type);

        // The decoded server key is replaced below by an AES encryption of itself, cut to 16
        // bytes, and that encrypted form is what goes into tbDeviceList and tbPRC_TID.
        byte[] s2_did_tid_key_arr = String_Byte.HextoByteArray(s2_did_tid_key);
        byte[] temp_s2_did_tid_key = new byte[16];

        // Sixteen fresh random bytes are drawn on every call, so two adds of the same lock store
        // different IV values.
        SecureRandom IV_random = new SecureRandom();
        IV_random.nextBytes(temp_s2_did_tid_key);
        // This is the same array as the random key, not a copy: the stored IV is the random
        // whose SIM-derived id (GetSID) encrypts did_tid_key, as pairing keeps a lock's key.
        byte[] temp_s2_did_tid_iv = temp_s2_did_tid_key;

        try {
            // The AES key comes from Call_SSL.GetSID with the SIM number and the random bytes, cut
            // to 16 bytes. If anything here throws, only the stack trace is printed, and
            // s2_did_tid_key_arr keeps the decoded server key unchanged while processing
            // continues.
            s2_did_tid_key_arr = Arrays.copyOf(NDKactivity.CallAesEncrypt(s2_did_tid_key_arr, Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, temp_s2_did_tid_key), 16)), 16);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Only the first decoded byte of the SN is kept, and a zero byte goes in front to make the
        // two-byte form, so "07" becomes {0x00, 0x07}.
        byte[] did_sn = {0, String_Byte.HextoByteArray(did_tid_sn)[0]};
        byte[] did_name = name.getBytes();
        String_Byte.HextoByteArray(username);
        byte[] user_id = nickname.getBytes();

        byte[] did_tid_key = s2_did_tid_key_arr;
        byte[] did_tid_iv = temp_s2_did_tid_iv;
        // A non-numeric rolling number throws NumberFormatException here. The exception is not
        // caught in this method, so OTA_Data_Transfer turns it into "1" before any table is
        // touched.
        int rolling_no = Integer.valueOf(rolling_number);
        byte[] enc_access_right_arr = String_Byte.HextoByteArray(enc_access_right);
        byte[] dec_access_right_arr = String_Byte.HextoByteArray(dec_access_right);

        // The MAC hex must decode to at least six bytes. They are copied in reverse order, so
        // "112233445566" gives the bytes 66 55 44 33 22 11.
        byte[] mac_address_arr = String_Byte.HextoByteArray(mac_address);
        byte[] did_mac_address = new byte[6];
        for (int i = 0; i < 6; i++) {
            did_mac_address[i] = mac_address_arr[5 - i];
        }

        //tbDeviceList
        String NewMAC = String_Byte.bytArrayToHex_Spliter(did_mac_address, ":", true).toUpperCase();
        // Because >> binds tighter than &, the mask is 0xff >> 2 = 0x3F, which clears the top two
        // bits of byte 2. For example, 0xC5 becomes 0x05.
        did_mac_address[2] = (byte) (did_mac_address[2] & 0xff >> 2); //未連線過先把 random public address的flag拿掉
        String OldMAC = String_Byte.bytArrayToHex_Spliter(did_mac_address, ":", true).toUpperCase();
        // If each byte is printed as two hex digits with ':' between them, the string is 17
        // characters long, and substring(6, 17) keeps the last four bytes with their separators.
        OldMAC = OldMAC.substring(6, 17);

        byte[] admin_did = String_Byte.HextoByteArray(did); //DID
        // A non-numeric seq_number also throws here, before any write, and OTA_Data_Transfer
        // catches it.
        int seq_no = Integer.valueOf(seq_number); //此Number沒超過DB_Roll就會直接收到内容後刪除

        byte[] initial_pw = "INITIAL_PASSWORD".getBytes();
        Infos infos = Infos.singleton(context);

        String FID_temp = infos.getFid();
        String Delete_Roll_temp = "";
        String Delete_this_SN_temp = "";

        // 用來判斷roll值刪除
        Delete_this_SN_temp = Integer.toString(infos.getDeleteSN(did));
        int deleteSN = Integer.valueOf(Delete_this_SN_temp);
        Delete_Roll_temp = Integer.toString(infos.getDeleteRollingNO(did));
        int Delete_Roll_Int = Integer.valueOf(Delete_Roll_temp);
        infos.getAdminRollingNO(did);

        String sq = "SELECT RollingNO FROM tbPRC_TID where DID_Str=? ";

        String[] Args1 = {did};
        // The tbPRC_TID and tbClientList cursors are counted below to tell whether the lock has no
        // local rows yet.
        Cursor Mcursor5 = Infos.singleton().W_db_Open("Run", sq, Args1, context, true, null, "");
        Mcursor5.moveToFirst();
        sq = "SELECT * FROM tbClientList where DID_Str=? ";
        Args1 = new String[]{did};
        Cursor priorCursor = Infos.singleton().W_db_Open("Run", sq, Args1, context, true, null, "");
        sq = "SELECT RollingNO FROM tbDeviceList where DID_Str=? ";
        Args1 = new String[]{did};
        Cursor Mcursor = Infos.singleton().W_db_Open("Run", sq, Args1, context, true, null, "");
        Mcursor.moveToFirst();
        LogShow.Log_Show("**ServerLog**OTA_TID_Transfer_client add", "DID_Str: " + did + ", FID_Str: " + FID_temp + ", Delete DB_Roll: " + Integer.toString(Delete_Roll_Int) + ", Delete_Seq: " + Integer.toString(deleteSN) + ", Pass roll: " + rolling_number + ", OTA_Seq: " + Integer.toString(seq_no));

        // 大於 Delete_Roll，或等於 Delete_Roll 並且 OTA_Seq 大於 Delete_Seq 時才刪除並新增
        if ((rolling_no > Delete_Roll_Int) || (rolling_no == Delete_Roll_Int && seq_no > deleteSN)) {
            bln_delete_roll = true;
            bln_init_tbparam = true;
        }
        // Applies the same newer-record test when the lock has neither client rows nor TID rows,
        // so a first add also needs the incoming pair to beat the stored delete markers.
        if (priorCursor.getCount() == 0 && Mcursor5.getCount() == 0) {//first add admin
            if (rolling_no > Delete_Roll_Int || (Delete_Roll_Int == rolling_no && seq_no > deleteSN)) {
                bln_delete_roll = true;
                bln_init_tbparam = true;
            }
        }
        // All cursors are closed before DeleteClientLock runs, so no open result set is left over
        // the rows that call may remove.
        priorCursor.close();
        Mcursor.close();
        Mcursor5.close();

        //------刪除所有資料-----
        if (bln_delete_roll) {
            // Runs before any append, so the rows added below start from whatever state
            // DeleteClientLock leaves for this DID, using the incoming seq_no.
            API_General_Fun.DeleteClientLock(admin_did, false, seq_no, context, false);
        }

        // The write order matters. The device, TID and client rows must exist before the later
        // Update calls, which match them by DID_Str, can change Credential, DID_LoginHash and
        // AR_Type.
        if (bln_init_tbparam) {
            //tbDeviceList
            Infos.singleton().appendDeviceList(
                    new String(did_name),
                    new String(initial_pw),
                    new String(user_id),
                    MyApp.simNum,
                    admin_did,
                    did_sn,
                    did_tid_iv,
                    did_tid_key,
                    "",
                    "P",
                    "",
                    "",
                    "",
                    "",
                    "1",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    pincode_firmware,
                    0,
                    FID_temp,
                    "",
                    "",
                    "1",
                    "",
                    "",
                    "",
                    "",
                    rolling_no,
                    GlobalVar.MimeType,
                    "1",
                    seq_no,
                    username,
                    null,
                    "",
                    "",
                    "1",
                    OldMAC,
                    NewMAC,
                    "",
                    "",
                    0,
                    "1",
                    "tbDeviceList"
            );
            //tbPRC_TID
            byte[] FID_Bytes = String_Byte.HextoByteArray(FID_temp);
            // The TID row uses the same key, IV and SN as the device row and the type "C".
            // OTA_AccessUpdate later checks that type in column 7 to choose which credential
            // version to store.
            Infos.singleton().appendPRC_TID(
                    admin_did,
                    did_tid_key,
                    did_tid_iv,
                    did_sn,
                    "C",
                    FID_Bytes,
                    rolling_no,
                    "",
                    "tbPRC_TID"
            );
            ///tbClientList
            String SQL = "SELECT UseNM FROM tbParam";
            // Takes UseNM from the first tbParam row. If tbParam is empty, getString throws, and
            // OTA_Data_Transfer returns "1" after the device and TID rows are already written.
            Cursor MUseNM = Infos.singleton().W_db_Open("Run", SQL, null, context, true, null, "");
            MUseNM.moveToFirst();
            String user_nickNM = MUseNM.getString(0);
            // The client row for this device carries the local nickname, the email, the incoming
            // seq_no and the client_type string as its last value before the table name.
            Infos.singleton().appendClientList(
                    admin_did,
                    new String(did_name),
                    did_sn,
                    user_nickNM,
                    "Y",
                    "",
                    System.currentTimeMillis(),
                    "",
                    "",
                    "",
                    "",
                    "P",
                    FID_Bytes,
                    FID_temp,
                    "M",
                    null,
                    null,
                    null,
                    0,
                    0,
                    "",
                    "",
                    email,
                    "1",
                    seq_no,
                    "1",
                    "1",
                    client_type,
                    "tbClientList"
            );
            MUseNM.close();
            //tbNewSeqNO
            sq = "SELECT * FROM tbNewSeqNO where DID_Str= ? ";
            Args1 = new String[]{did};

            // Works as an upsert: a new tbNewSeqNO row is appended when the DID has none;
            // otherwise the existing row's SeqNO and RollingNO are overwritten, and the rolling
            // number is also appended to Rolling.txt.
            Cursor MClient_ = Infos.singleton().W_db_Open("Run", sq, Args1, context, true, null, "");
            if (MClient_.getCount() == 0) {
                Infos.singleton().appendNewSeqNO(
                        did,
                        seq_no,
                        rolling_no,
                        "tbNewSeqNO"
                );
            } else {
                ContentValues values = new ContentValues();
                values.put("SeqNO", seq_no);
                values.put("RollingNO", rolling_no);
                file_stream.writeText_continue("Info1", "Rolling.txt", "OTA_TID_Transfer: " + Integer.toString(rolling_no) + "\n", true);
                Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{did}, context, false, values, "tbNewSeqNO");
            }
            MClient_.close();

            //-----Update Credential-----
            ContentValues values = new ContentValues();
            // The encrypted access right from the server is stored as raw bytes on the TID row
            // appended above, matched by DID only.
            values.put("Credential", enc_access_right_arr);
            Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{did}, context, false, values, "tbPRC_TID");
            //didLoginHash
            ContentValues Texvalues = new ContentValues();
            Texvalues.put("DID_LoginHash", did_login_hash);
            Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{did}, context, false, Texvalues, "tbDeviceList");

            //-----Append Access right-----
            //判斷是否為房間鎖
            ParamConvert mParamConvert = new ParamConvert(context);
            boolean IsCodeLock = mParamConvert.IsCodeLock(did);
            // The 4-byte layout is used only when the lock firmware version is neither "0" nor "1"
            // and the lock is a code lock. Every other case goes to ByteToDBAccess.
            if (!lock_firmware_version.equals("0") && !lock_firmware_version.equals("1") && IsCodeLock) {

                AccessRight_4byte mAR_4byte = new AccessRight_4byte();
                AccessRight_4byte.temp_AR_4byte mTemp_AR = new AccessRight_4byte.temp_AR_4byte();

                // Each slot takes 4 bytes, so the decrypted access right needs at least 40 bytes,
                // or 12 when IsCodeLock_KIC returns "kic". Slot i reads bytes 4i to 4i+3; for
                // example slot 2 reads bytes 8 to 11.
                int Count = 10;
                if (new ParamConvert(MyApp.mContext).IsCodeLock_KIC(did).equals("kic"))
                    Count = 3;

                for (int i = 0; i < Count; i++) {
                    byte[] Temp = new byte[4];
                    for (int j = 0; j < 4; j++) {
                        Temp[j] = dec_access_right_arr[j + i * 4];
                    }
                    mTemp_AR = mAR_4byte.TransferByteToAR(Temp);
                    mAR_4byte.AppendARfromDevice_OnebyOne_1(mTemp_AR, did, FID_temp, did_sn, i);
                }
                // AR_Type is written to the client row after all slots are stored, using the same
                // client_type string as the append above.
                ContentValues values2 = new ContentValues();
                values2.put("AR_Type", client_type);
                Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{did}, context, false, values2, "tbClientList");
            } else {
                AccessRight.ByteToDBAccess(dec_access_right_arr, null, did, FID_temp, did_sn, "");
            }
            // Null means the lock was rebuilt, while "01" below means the record was not newer, so
            // callers can tell a skipped add from a written one.
            return null;
        }
        return "01";
    }

    /**
     * 當新的Client要進行OTA時，使用此方法做DB Credential的建立
     */
    public static String SavePRC_DB(byte[] credential, String Email, String UserName, Context context, int OTA_CommSN, String FID, String AR_Type) throws IOException {

        //分割credential
        byte[] DID = new byte[16];
        // The credential must hold at least 65 bytes for a code lock, or 39 otherwise, because the
        // copies below read up to index 64 or 38. A shorter array throws
        // ArrayIndexOutOfBoundsException, which passes straight to the caller.
        for (int i = 0; i < 16; i++) {
            DID[i] = credential[0 + i];
        }
        // Points at byte 16, the SN byte that follows the 16-byte DID.
        int Credential_pointer = 0 + DID.length;

        String DID_Str = String_Byte.bytArrayToHex(DID);

        byte[] DID_SN = null;
        boolean four_bytes_sn = false;
        // The width of DID_SN follows the SN string already stored for the DID. A four-character
        // SN_Str gives two bytes with a leading zero, so "0003" together with credential[16] =
        // 0x07 gives {0x00, 0x07}; any other length gives the single byte.
        if (Infos.singleton().getSN_Str(DID_Str).length() == 4)
            four_bytes_sn = true;

        if (four_bytes_sn) {
            DID_SN = new byte[]{0, credential[Credential_pointer]};
        } else {
            DID_SN = new byte[]{credential[Credential_pointer]};
        }

        //判斷是否為房間鎖
        ParamConvert mParamConvert = new ParamConvert(context);
        boolean IsCodeLock = mParamConvert.IsCodeLock(DID_Str);
        // 存取權位於固定位置：房間鎖從第25 byte起共40 bytes，其他從第23 byte起共16 bytes
        byte[] AccessRight_Byte;
        if (IsCodeLock) {
            //暫存
            AccessRight_Byte = new byte[40];
            for (int i = 0; i < 40; i++) {
                AccessRight_Byte[i] = credential[25 + i];
            }
        } else {
            //暫存
            AccessRight_Byte = new byte[16];
            for (int i = 0; i < 16; i++) {
                AccessRight_Byte[i] = credential[23 + i];
            }
        }
        String FID_Str = FID;

        Infos infos = Infos.singleton(context);

        //check OTA_CommSN >= Client_LogSN
        int Client_LogSN = infos.getClientSeqNObyFID(DID_Str, FID_Str);
        int DB_SN = infos.getCommSN(DID_Str);
        LogShow.Log_Show("**ServerLog**SavePRC_DB", "DID_Str: " + DID_Str + ", Admin DB_Seq: " + Integer.toString(DB_SN) + ", Client DB_Seq: " + Integer.toString(Client_LogSN) + ", OTA_Seq: " + Integer.toString(OTA_CommSN));
        // Changes tables only when the incoming sequence number is at least the client's stored
        // one. With Client_LogSN 5, an OTA_CommSN of 5 or 6 applies and 4 skips. A skipped call
        // still returns "OK" and clears the static caches.
        if (OTA_CommSN >= Client_LogSN) {
            // The device row for the DID must exist. Column 5 (DID blob) and column 2 (device
            // name) are read from it by position.
            Cursor mcursor11 = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=? ", new String[]{DID_Str}, context, true, null, "");
            mcursor11.moveToFirst();
            String tempDID_str = String_Byte.bytArrayToHex(new byte[]{0, credential[Credential_pointer]});   // the TIDs' SNs are stored in two bytes at every protocol
            byte[] mFID_Byte_sn = String_Byte.HextoByteArray(FID);

            file_stream.writeText_continue("Info1", "Response_delete.txt", "SavePRC_DB, DID_Str: " + DID_Str + ", " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);

            // The delete runs just before the append, so each DID and email pair ends with exactly
            // one fresh client row of type "F" carrying OTA_CommSN.
            Infos.singleton().W_db_Open("Delete", "Delete FROM tbClientList where DID_Str=? and Email=? ", new String[]{DID_Str, Email}, context, false, null, "");
            Infos.singleton().appendClientList(
                    mcursor11.getBlob(5), //DIDByte,
                    mcursor11.getString(2), //DeviceNM,
                    DID_SN,
                    new String(UserName),
                    "Y",
                    "",
                    System.currentTimeMillis(),
                    "",
                    "",
                    "",
                    "",
                    "F", //PRC_Type, F:full server, P:partial client
                    mFID_Byte_sn, //FID,
                    FID, //FID_Str,
                    "O", //IsCard,
                    null, //FWDZ,
                    null, //FDMac,
                    null, //FDFwVer,
                    0, //mOS_Ver,
                    0, //mApp_ver,
                    "",
                    "",
                    Email,
                    "F", //Client status
                    OTA_CommSN,
                    "1",
                    "1",
                    AR_Type,
                    "tbClientList"
            );

            ContentValues TempValue = new ContentValues();
            TempValue.put("Unread", "1");
            // Marks the admin rows, those whose SN_Str is '00' or '0000', as unread, so the change
            // shows on the owner's entry.
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and (SN_Str='00' or SN_Str='0000')", new String[]{DID_Str}, context, false, TempValue, "tbClientList");
            //判斷是否可顯示tbDevice做r清除
            Cursor mcursorSUM = Infos.singleton().W_db_Open("Run", "SELECT SUM(DeleteCheck) FROM tbClientList where DID_Str=?", new String[]{DID_Str}, context, true, null, "");
            mcursorSUM.moveToFirst();
            if (mcursorSUM.getCount() > 0 && mcursorSUM.getInt(0) == 0) {
                TempValue.clear();
                TempValue.put("NeedDel_Sync", "0");
                Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{DID_Str}, context, false, TempValue, "tbDeviceList");
            }
            mcursorSUM.close();

            Cursor mcursor111 = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbPRC_TID where DID_Str=? ", new String[]{DID_Str}, context, true, null, "");
            mcursor111.moveToFirst();

            byte[] DID_FID_Key = null;
            try {
                DID_FID_Key = infos.getDID_FID_Key(DID_Str);
            } catch (Exception e) {
                new LogException(e);
            }
            byte[] TempDFK = DID_FID_Key;
            // The stored TID blob (column 2 of tbPRC_TID) is decrypted with the DID-FID key and
            // then combined with the new access right into a credential. The credential is
            // AES-encrypted with the same key and cut to 48 bytes.
            byte[] TempTID = NDKactivity.CallAesDecrypt(TempDFK, mcursor111.getBlob(2));
            credential = P2P_Activity.CredentialData(AccessRight_Byte, TempTID, null, DID_Str, infos);

            try {
                credential = Arrays.copyOf(NDKactivity.CallAesEncrypt(credential, TempDFK), 48);
            } catch (Exception e) {
                new LogException(e);
            }

            TempValue.clear();
            // The encrypted credential and the plain TID are kept on the client row matched by DID
            // and FID for later use.
            TempValue.put("temp_Credential", credential);
            TempValue.put("TempTID", TempTID);
            Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID}, context, false, TempValue, "tbClientList");

            mcursor111.close();
            mcursor111 = Infos.singleton().W_db_Open("Run", "SELECT temp_Credential FROM tbClientList where DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID}, context, true, null, "");
            mcursor111.moveToFirst();

            String DeleteSql = "Delete FROM tbPRC_TID where DID_Str= ? and SN_Str= ?";

            // The DID for this delete comes from the device row's DID blob (column 5), re-encoded
            // as hex. tempDID_str is the TID's two-byte SN in hex.
            Infos.singleton().W_db_Open("Delete", DeleteSql, new String[]{String_Byte.bytArrayToHex(mcursor11.getBlob(5)), tempDID_str}, context, false, null, "");

            //判斷是否為房間鎖
            String Setting = "";
            // The setting string comes from the last tbAccessRight row whose DID and SN are empty.
            // It is read before the delete below, because that delete also removes rows with an
            // empty DID_Str.
            Cursor mSetting = Infos.singleton().W_db_Open("Run", "SELECT SettingStr FROM tbAccessRight where DID_Str='' and SN_Str=''", null, context, true, null, "");
            mSetting.moveToLast();
            if (mSetting.getCount() > 0) {
                Setting = mSetting.getString(0);
            }
            mSetting.close();
            // For each lock type, rows with an empty DID and this client's old rows are removed
            // before the 40-byte or 16-byte access right is written back, so the client is never
            // left with two sets of rows.
            if (IsCodeLock) {
                Infos.singleton().W_db_Open("Delete", "Delete FROM tbAccessRight_4Byte where DID_Str='' or (DID_Str= ? and FID_Str=?) ", new String[]{DID_Str, FID}, context, false, null, "");

                AccessRight_4byte mAR_4byte = new AccessRight_4byte();
                mAR_4byte.Byte40ToDB(AccessRight_Byte, DID_Str, FID, DID_SN);

            } else {
                Infos.singleton().W_db_Open("Delete", "Delete FROM tbAccessRight where DID_Str='' or (DID_Str= ? and FID_Str=?) ", new String[]{DID_Str, FID}, context, false, null, "");
                AccessRight.ByteToDBAccess(AccessRight_Byte, new byte[]{}, DID_Str, FID, DID_SN, Setting);
            }

            ContentValues TempValue2 = new ContentValues();
            TempValue2.put("CommSeq_SN", OTA_CommSN);
            // The client row always gets OTA_CommSN, but the device row gets it only when it is
            // not lower than the device's value. With DB_SN 8 and OTA_CommSN 7, the client gets 7
            // and the device stays at 8.
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID}, context, false, TempValue2, "tbClientList");
            if (OTA_CommSN >= DB_SN) {
                TempValue2.clear();
                TempValue2.put("CommSeq_SN", OTA_CommSN);
                Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, context, false, TempValue2, "tbDeviceList");
            }
            mcursor111.close();
            mcursor11.close();
        }
        // The static temp_AccessData caches of both access-right helpers are cleared on every
        // call, including the skipped path.
        AccessRight_4byte.temp_AccessData = null;
        AccessRight.temp_AccessData = null;
        return "OK";
    }

    /**
     * 當收到單傳後，判斷是否要對DB進行操作
     */
    public static boolean ValideOTA_DB
    (String DID_Str, byte[] FID, String ClientName, boolean isAddCoOwner,
     int seq_No, int rolling_No, Context context) {

        // Returns false only when the incoming pair is older than the stored admin rolling number
        // and client sequence. Otherwise it returns true, even when the table changes fail and are
        // only logged.
        Infos infos = Infos.singleton(context);
        String FID_Str = String_Byte.bytArrayToHex(FID);

        int DB_Rolling = infos.getAdminRollingNO(DID_Str);
        int New_client_LogSN = infos.getClientSeqNObyFID(DID_Str, FID_Str);
        int new_SeqNO = infos.getCommSN(DID_Str);
        LogShow.Log_Show("**ServerLog**ValideOTA_DB", "DID_Str: " + DID_Str + ", DB_Roll: " + Integer.toString(DB_Rolling) + ", OTA_Roll: " + Integer.toString(rolling_No) + ", Client DB_Seq: " + Integer.toString(New_client_LogSN) + ", Admin_Seq: " + new_SeqNO);

        String new_UserName = "";
        int PRC_state = 0;
        String IsCard_Str = "";

        // Uses >= on the sequence number. With DB_Rolling 2 and New_client_LogSN 9, roll 2 with
        // seq 9 applies, roll 2 with seq 8 returns false, and roll 3 always applies.
        if ((DB_Rolling < rolling_No) || (DB_Rolling == rolling_No && seq_No >= New_client_LogSN)) {
            byte[] DID = String_Byte.HextoByteArray(DID_Str);
            //最後一筆
            String sql = "SELECT * FROM " + logTableName(DID_Str) + " order by LogSN DESC limit 1";
            Cursor LogCursor = Infos.singleton().W_db_Open("Run", sql, null, context, true, null, "");
            LogCursor.moveToFirst();
            if (LogCursor.getCount() > 0)
                PRC_state = LogCursor.getInt(7);
            LogCursor.close();
            sql = "SELECT * FROM tbClientList where DID_Str=? and FID_Str=?";
            Cursor PRCCursor = Infos.singleton().W_db_Open("Run", sql, new String[]{DID_Str, FID_Str}, context, true, null, "");
            PRCCursor.moveToFirst();
            if (PRCCursor.getCount() > 0) {
                // The user name and card flag come from columns 4 and 13 of the client row, and
                // stay empty strings when no row matches the DID and FID.
                new_UserName = PRCCursor.getString(4);
                IsCard_Str = PRCCursor.getString(13);
            }
            PRCCursor.close();

            int LogStatus_Int = 0;
            try {
                // For a co-owner add, the client row found by email gets the real FID and status
                // "1". Access-right rows stored under ClientName as their FID_Str are then moved
                // to the real FID, in the table that matches the lock type.
                if (isAddCoOwner) {
                    ContentValues TempValue = new ContentValues();
                    TempValue.put("ClientStatus", "1");
                    TempValue.put("DeleteCheck", "");
                    TempValue.put("DeleteNow", "");
                    TempValue.put("IsCard", "O");
                    TempValue.put("FID", FID);
                    TempValue.put("FID_Str", FID_Str);
                    Infos.singleton().W_db_Open("Update", "DID_Str=? and Email= ?", new String[]{DID_Str, ClientName}, context, false, TempValue, "tbClientList");
                    TempValue.clear();
                    ParamConvert mParamConvert = new ParamConvert(context);
                    if (mParamConvert.IsCodeLock(DID_Str)) {
                        TempValue.put("FID_Str", FID_Str);
                        Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, ClientName}, context, false, TempValue, "tbAccessRight_4Byte");
                    } else {
                        TempValue.put("FID_Str", FID_Str);
                        Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, ClientName}, context, false, TempValue, "tbAccessRight");
                    }

                    LogStatus_Int = 0x24;
                    // Writes log event 0x24 (36) for the co-owner, with the name and card flag
                    // read above and the lock's latest PRC_state.
                    Infos.singleton().appendLog(System.currentTimeMillis(), new_UserName, LogStatus_Int, DID, FID_Str, PRC_state, "", "1", "1", "", 0, IsCard_Str, "tbLog");

                } else {
                    // For a removal, the client row is deleted by email and NeedDel_Sync is
                    // recalculated in the same way as in SavePRC_DB.
                    file_stream.writeText_continue("Info1", "Response_delete.txt", "ValideOTA_DB, DID_Str: " + DID_Str + ", email" + ClientName + ", " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);

                    String del_sql = "Delete FROM tbClientList where DID_Str= ? and Email= ?";
                    Infos.singleton().W_db_Open("Delete", del_sql, new String[]{DID_Str, ClientName}, context, false, null, "");

                    ContentValues TempValue = new ContentValues();
                    String sqlSUM_del_sync = "SELECT SUM(DeleteCheck) FROM tbClientList where DID_Str=?";
                    Cursor mcursorSUM = Infos.singleton().W_db_Open("Run", sqlSUM_del_sync, new String[]{DID_Str}, context, true, null, "");
                    mcursorSUM.moveToFirst();
                    if (mcursorSUM.getCount() > 0 && mcursorSUM.getInt(0) == 0) {
                        TempValue.clear();
                        TempValue.put("NeedDel_Sync", "0");
                        Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{DID_Str}, context, false, TempValue, "tbDeviceList");
                    }
                    mcursorSUM.close();
                }
            } catch (Exception e) {
                new LogException(e);
                return true;
            }
            try {
                // Kept in its own try, so a failure here is logged and the method still returns
                // true after the client or co-owner changes above. The device value moves only
                // when seq_No is not below the device's current sequence.
                ContentValues TempValue2 = new ContentValues();
                TempValue2.put("CommSeq_SN", seq_No);
                Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str}, context, false, TempValue2, "tbClientList");
                if (seq_No >= new_SeqNO) {
                    ContentValues TempValue3 = new ContentValues();
                    TempValue3.put("CommSeq_SN", seq_No);
                    Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, context, false, TempValue3, "tbDeviceList");
                }
            } catch (Exception e) {
                new LogException(e);
            }
            return true;
        } else
            return false;
    }

    /**
     * 當原有的Client要進行OTA時，使用此方法對TBdeviceList做更新
     */
    public static String OTA_AccessUpdate(Credential credential, String username, Context context) throws IOException {

        String FID_Str = "";
        String DID_Str = "";

        // Non-numeric sequence or rolling strings throw before any table is touched.
        // OTA_Data_Transfer catches this and returns "1".
        int seq_number = Integer.valueOf(credential.seq_number);
        int rolling_number = Integer.valueOf(credential.rolling_number);
        byte[] did = String_Byte.HextoByteArray(credential.DID);
        DID_Str = String_Byte.bytArrayToHex(did);
        byte[] access_right_Dec = String_Byte.HextoByteArray(credential.dec_access_right);
        byte[] AR_v2 = String_Byte.HextoByteArray(credential.enc_access_right_v2);
        byte[] AR_v1 = String_Byte.HextoByteArray(credential.enc_access_right);
        // The update always targets this device's own FID, so only rows belonging to the local
        // user are matched below.
        FID_Str = Infos.singleton().getFid();

        Infos infos = Infos.singleton(context);

        boolean want_to_del = false;


        int local_Seq = infos.getAR_TimeStamp_Client(DID_Str);
        int local_Rolling = infos.getDeleteRollingNO(DID_Str);
        // Compares against the stored delete rolling number and AR timestamp. With local_Rolling 2
        // and local_Seq 5: roll 3 applies, roll 2 with seq 5 applies, roll 2 with seq 4 and roll 1
        // do nothing.
        if ((rolling_number > local_Rolling) || (rolling_number == local_Rolling && seq_number >= local_Seq))
            want_to_del = true;

        LogShow.Log_Show("**ServerLog**OTA_AccessUpdate, clinet update", "DID_Str: " + DID_Str + ", FID_Str: " + FID_Str + "Delete DB_Roll: " + Integer.toString(local_Rolling) + ", AR_TimeStamp_Seq: " + Integer.toString(local_Seq) + ", Server roll: " + Integer.toString(rolling_number) + ", OTA_Seq: " + Integer.toString(seq_number));
        if (want_to_del) {
            byte[] TempAccess = null;
            ContentValues BValues = new ContentValues();
            BValues.clear();
            String qeury_table = "SELECT * FROM tbPRC_TID where DID_Str=? ";
            String[] param = new String[1];
            param[0] = DID_Str;
            Cursor mcursor = Infos.singleton().W_db_Open("Run", qeury_table, param, context, true, null, "");
            // With no TID row, a placeholder is added with null key and IV, 0xff as both SN and
            // FID, and flag "T". Otherwise the existing rows are flagged "T".
            if (mcursor.getCount() == 0) {
                Infos.singleton().appendPRC_TID(did, null, null, new byte[]{(byte) 0xff},
                        "C", new byte[]{(byte) 0xff}, rolling_number, "T", "tbPRC_TID");
            } else {
                BValues.put("UpdateFlag", "T");
                Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, context, false, BValues, "tbPRC_TID");
            }

            // The v2 credential is the default. The v1 credential and a cleared flag are used only
            // when an existing row's column 7 is "C". The cursor's count was taken before the
            // placeholder insert, so a newly added placeholder keeps v2 and "T".
            ContentValues CredentialValues = new ContentValues();
            CredentialValues.put("Credential", AR_v2);
            if (mcursor.getCount() > 0) {
                mcursor.moveToFirst();
                if (mcursor.getString(7).equals("C")) {
                    CredentialValues.put("Credential", AR_v1);
                    //UpdateFlag要清掉
                    BValues.clear();
                    BValues.put("UpdateFlag", "");
                    Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, context, false, BValues, "tbPRC_TID");
                }
            }
            Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, context, false, CredentialValues, "tbPRC_TID");

            mcursor.close();

            ParamConvert mParamConvert = new ParamConvert(context);
            // The 4-byte rows are rewritten only when a row for this DID and own FID already
            // exists. Its column 3 blob is kept and passed back to Byte40ToDB as the SN, and then
            // every TempAccessCode for the DID is cleared.
            if (mParamConvert.IsCodeLock(DID_Str)) {
                String temps = "SELECT * FROM tbAccessRight_4byte where DID_Str=? and FID_Str=?";
                mcursor = Infos.singleton().W_db_Open("Run", temps, new String[]{DID_Str, FID_Str}, context, true, null, "");
                if (mcursor.getCount() > 0) {
                    mcursor.moveToFirst();
                    TempAccess = mcursor.getBlob(3);
                    String del = "Delete from tbAccessRight_4byte where DID_Str= ?";
                    Infos.singleton().W_db_Open("Delete", del, new String[]{DID_Str}, context, false, null, "");
                    AccessRight_4byte mAR_4byte = new AccessRight_4byte();
                    mAR_4byte.Byte40ToDB(access_right_Dec, DID_Str, FID_Str, TempAccess);

                    ContentValues values_AR = new ContentValues();
                    values_AR.put("TempAccessCode", (byte[]) null);
                    Infos.singleton().W_db_Open("Update", "DID_Str= ? "
                            , new String[]{DID_Str}, context, false, values_AR, "tbAccessRight_4byte");
                }
                mcursor.close();
            } else {
                String temps = "SELECT * FROM tbAccessRight where DID_Str=? and FID_Str=?";
                mcursor = Infos.singleton().W_db_Open("Run", temps, new String[]{DID_Str, FID_Str}, context, true, null, "");
                if (mcursor.getCount() > 0) {
                    mcursor.moveToFirst();
                    TempAccess = mcursor.getBlob(3);
                    String del = "Delete from tbAccessRight where DID_Str= ?";
                    Infos.singleton().W_db_Open("Delete", del, new String[]{DID_Str}, context, false, null, "");

                    AccessRight.ByteToDBAccess(access_right_Dec, null, DID_Str, FID_Str, TempAccess, "");
                }
                mcursor.close();
            }

            ContentValues Value = new ContentValues();
            Value.put("CommSeq_SN", seq_number);
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str}, context, false, Value, "tbDeviceList");

            // The same ContentValues is reused, so the client row gets both CommSeq_SN and
            // DB_Trigger "U", while the device row above got only CommSeq_SN.
            Value.put("DB_Trigger", "U");
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str}, context, false, Value, "tbClientList");

            //InsertRoll
            String Instert_sql = "SELECT * FROM tbNewSeqNO where DID_Str= ? ";
            String[] Args1 = {DID_Str};

            // Works as an upsert on tbNewSeqNO: an existing row gets the new RollingNO and
            // AR_TimeStamp, and a missing one is appended with the sequence and rolling numbers.
            Cursor mcursor_SN = Infos.singleton().W_db_Open("Run", Instert_sql, Args1, context, true, null, "");
            if (mcursor_SN.getCount() > 0) {
                Value.clear();
                Value.put("RollingNO", rolling_number);//KEY
                file_stream.writeText_continue("Info1", "Rolling.txt", "OTA_AccessUpdate: " + Integer.toString(rolling_number) + "\n", true);

                Value.put("AR_TimeStamp", seq_number);
                Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, context, false, Value, "tbNewSeqNO");
            } else {
                //appendNewSeqNO
                Infos.singleton().appendNewSeqNO(
                        DID_Str,
                        seq_number,
                        rolling_number,
                        "tbNewSeqNO");
            }
            mcursor_SN.close();
        }
        // Returns null whether or not the record was applied, so an "Update" through
        // OTA_Data_Transfer cannot be told apart from a skipped one.
        return null;
    }

    public static String DeleteClient(String DID_Str, int NO, int SeqNO, Context context) {
        // "01" means nothing was deleted and null means the lock was passed to DeleteClientLock.
        String result = "01";

        Infos infos = Infos.singleton(context);

        boolean want_to_del = false;

        int DeleteSN = infos.getDeleteSN(DID_Str);
        int DeleteRoll = infos.getDeleteRollingNO(DID_Str);

        LogShow.Log_Show("**ServerLog**DeleteClient", "DID_Str: " + DID_Str + ", Delete DB_Roll: " + Integer.toString(DeleteRoll) + ", Delete_Seq: " + Integer.toString(DeleteSN) + ", Server roll: " + Integer.toString(NO) + ", OTA_Seq: " + Integer.toString(SeqNO));

        boolean bln_admin = Infos.singleton(context).IsAdmin(DID_Str);
        // A higher rolling number always deletes. An equal rolling number with a higher sequence
        // deletes only when this device is not the lock's admin. With DeleteRoll 4 and DeleteSN 6,
        // roll 4 with seq 7 deletes on a client but not on the admin.
        if (NO > DeleteRoll || ((!bln_admin) && (NO == DeleteRoll && SeqNO > DeleteSN))) {
            want_to_del = true;
        }
        if (want_to_del) {
            API_General_Fun.DeleteClientLock(String_Byte.HextoByteArray(DID_Str), false, SeqNO, context, false);
            result = null;
        }

        return result;
    }

    public static boolean DeleteClientFromFID(String DID_Str, byte[] FID, Context context, int rolling_no, int OTA_SeqNO, boolean IsAdmin) {
        // Returns false only for a stale pair, using the same test as ValideOTA_DB. It returns
        // true otherwise, even when no client row matches or an exception is logged.
        String FID_Str = String_Byte.bytArrayToHex(FID);

        Infos infos = Infos.singleton(context);

        int New_client_LogSN = infos.getClientSeqNObyFID(DID_Str, FID_Str);
        int DB_Rolling = infos.getAdminRollingNO(DID_Str);

        LogShow.Log_Show("**ServerLog**DeleteClientFromFID", "DID_Str: " + DID_Str + ", Admin DB_Roll: " + Integer.toString(DB_Rolling) + ", Client DB_Seq: " + Integer.toString(New_client_LogSN) + ", OTA_Roll: " + Integer.toString(rolling_no) + ", OTA_Seq: " + Integer.toString(OTA_SeqNO));
        String DeleteName = "";
        String DeletedFID = FID_Str;
        byte[] DeleteSN = null;
        String IsOwner = "";
        int PRC_state = 0;
        String IsCard_Str = "";
        if (rolling_no > DB_Rolling || (rolling_no == DB_Rolling && OTA_SeqNO >= New_client_LogSN)) {

            try {
                String sql = "SELECT * FROM tbClientList where DID_Str=? and FID_Str=?";
                String[] Args2 = {DID_Str, FID_Str};
                Cursor DeleteCursor = Infos.singleton().W_db_Open("Run", sql, Args2, context, true, null, "");
                DeleteCursor.moveToFirst();
                if (DeleteCursor.getCount() > 0) {
                    DeleteName = DeleteCursor.getString(4);
                    // Column 16 replaces the computed FID string, so the later updates and deletes
                    // use the FID exactly as it is stored on the row.
                    DeletedFID = DeleteCursor.getString(16);
                    DeleteSN = DeleteCursor.getBlob(1);
                    IsCard_Str = DeleteCursor.getString(13);
                    // Column 17 holds the card flag, and "O" marks an owner. A null value throws
                    // here, and the exception is logged by the catch below.
                    IsOwner = DeleteCursor.getString(17);
                    IsOwner = IsOwner.equals("O") ? "1" : "0";

                    //最後一筆
                    sql = "SELECT * FROM " + logTableName(DID_Str) + " order by SN DESC limit 1";
                    Cursor LogCursor = Infos.singleton().W_db_Open("Run", sql, null, context, true, null, "");
                    LogCursor.moveToFirst();
                    if (LogCursor.getCount() > 0)
                        PRC_state = LogCursor.getInt(7);
                    LogCursor.close();
                    ContentValues values = new ContentValues();
                    // Only owner rows change status. An admin device sets "E" and logs event 0xff
                    // under the deleted user's name. A non-admin device sets "D" unless column 26
                    // already holds "E".
                    if (IsOwner.equals("1")) {
                        if (IsAdmin) {
                            values.put("ClientStatus", "E");

                            Infos.singleton().appendLog(System.currentTimeMillis(), DeleteName, 0xff, DeleteSN, DeletedFID, PRC_state, "", "1", "1", "", 0, IsCard_Str, "tbLog");

                        } else if (!DeleteCursor.getString(26).equals("E"))//如果從管理者收到刪除
                            values.put("ClientStatus", "D");
                    }
                    // Every matched row, owner or not, is marked for deletion and as read, instead
                    // of being removed from tbClientList.
                    values.put("DeleteCheck", "1");
                    values.put("UnRead", "0");
                    Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str=?", new String[]{DID_Str, DeletedFID}, context, false, values, "tbClientList");

                    values.clear();
                    Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, context, false, values, "tbDeviceList");

                    // Both access-right tables are cleared for the FID whatever the lock type,
                    // because the row may sit in either one.
                    Infos.singleton().W_db_Open("Delete", "delete from tbAccessRight where DID_Str= ? and FID_Str= ?", new String[]{DID_Str, DeletedFID}, context, false, null, "");
                    Infos.singleton().W_db_Open("Delete", "delete from tbAccessRight_4byte where DID_Str= ? and FID_Str= ?", new String[]{DID_Str, DeletedFID}, context, false, null, "");
                }
                DeleteCursor.close();
                // Queried again by the stored FID, so CommSeq_SN is written only if the client row
                // still exists.
                DeleteCursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str= ? and FID_Str=?", new String[]{DID_Str, DeletedFID}, context, true, null, "");
                if (DeleteCursor.getCount() > 0) {
                    ContentValues TempValue2 = new ContentValues();
                    TempValue2.put("CommSeq_SN", OTA_SeqNO);
                    Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, DeletedFID}, context, false, TempValue2, "tbClientList");
                }
                DeleteCursor.close();
            } catch (Exception e) {
                new LogException(e);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 當收到delete表示來自server level的指令，對clientlist標記刪除
     */
    public static void DeleteClientbyFID(byte[] FID, String ClientName) {
        // Marks every client row with this FID for deletion across all locks, with no rolling
        // check. ClientName is stored as the ClientStatus value, and the shared MyApp.mContext is
        // used instead of a passed context.
        String FID_Str = String_Byte.bytArrayToHex(FID);

        ContentValues TempValue = new ContentValues();
        TempValue.put("DeleteCheck", "1");
        TempValue.put("ClientStatus", ClientName);
        Infos.singleton().W_db_Open("Update", "FID_Str= ?", new String[]{FID_Str}, MyApp.mContext, false, TempValue, "tbClientList");

        String Get_Client_Table = "select * from tbClientList where FID_Str = ?";
        Cursor Mcursor = Infos.singleton().W_db_Open("Run", Get_Client_Table, new String[]{FID_Str}, MyApp.mContext, true, null, "");
        Mcursor.moveToFirst();
        for (int i = 0; i < Mcursor.getCount(); i++) {

            String GET_Log = "select LogSN from tbLog+" + Mcursor.getString(12);
            Mcursor.moveToLast();
        }
        Mcursor.close();
    }

    public static Log OTA_AppendLog(String DID_Str, byte[] FID_Byte, String useScope, String state, String datetime, String sn,
                                    String version, String battery, String tempFID, int roll, String SN_temp, String AuthorizationCode, Context context) throws IOException {
        // Stays null when the record is rejected, already logged, or filtered out by time. The
        // caller gets a Log only for entries accepted below.
        Log resource = null;

        String FID_Str = "";

        Infos infos = Infos.singleton(context);
        // For scope "1" or "0" the FID comes from the given bytes. For "2" it is looked up from
        // the client row with SN_temp. Any other scope leaves FID_Str empty.
        if (useScope.equals("1") || useScope.equals("0")) {
            FID_Str = String_Byte.bytArrayToHex(FID_Byte);
            String q = "select FID_Str from tbClientList where DID_Str= ? and FID_Str=? ";
            Cursor Mcursor = Infos.singleton().W_db_Open("Run", q, new String[]{DID_Str, FID_Str}, context, true, null, "");
            Mcursor.close();
        } else if (useScope.equals("2")) {
            String q = "select FID_Str from tbClientList where DID_Str= ? and SN_Str=? ";
            Cursor Mcursor = Infos.singleton().W_db_Open("Run", q, new String[]{DID_Str, SN_temp}, context, true, null, "");
            Mcursor.moveToFirst();
            if (Mcursor.getCount() > 0)
                FID_Str = Mcursor.getString(0);
            Mcursor.close();
        }

        int temp_rooling = infos.getAdminRollingNO(DID_Str);
        String FID = infos.getFid();

        LogShow.Log_Show("**ServerLog**OTA_AppendLog", "DID_Str: " + DID_Str + ", FID_Str: " + FID_Str + ", Admin DB_Roll: " + Integer.toString(temp_rooling) + ", OTA_Roll: " + Integer.toString(roll));

        // Rejects a roll older than the admin rolling number, and also a non-empty tempFID that
        // differs from this device's FID. With own FID "AB", a tempFID of "" or "AB" passes and
        // "CD" is rejected.
        if (roll < temp_rooling || (!(FID.equals(tempFID) || tempFID.equals("")))) {
            return resource;
        }
        String TempState = "";
        int log = Integer.valueOf(sn);
        // State "12" is stored as "1". Every other state is kept unchanged, and it must be a
        // decimal number for the parse below.
        TempState = (state.equals("12")) ? "1" : state;

        String sql = "SELECT LogSN FROM " + logTableName(DID_Str) + " where LogSN= ?";
        Cursor MLOG = Infos.singleton().W_db_Open("Run", sql, new String[]{sn}, context, true, null, "");

        // The LogSN check keeps the same serial number from being logged twice in the lock's log
        // table.
        if (MLOG.getCount() == 0) {
            int SState = Integer.valueOf(TempState);
            byte[] DID = String_Byte.HextoByteArray(DID_Str);
            long Ntime = Long.parseLong(datetime);
            // Rows with Event 11 are the time reference. When the incoming time is 0, the first
            // such row's time is used if it is non-zero and does not start with "1970", and the
            // last such row's time becomes the lower bound tempTime.
            sql = "SELECT * FROM " + logTableName(DID_Str) + " where Event= 11";
            Cursor LogTime = Infos.singleton().W_db_Open("Run", sql, null, context, true, null, "");
            LogTime.moveToFirst();
            String tempDatetime = datetime;
            if (Ntime == 0 && LogTime.getCount() > 0) {
                LogTime.moveToFirst();
                if (!LogTime.getString(1).equals("0") && !LogTime.getString(1).startsWith("1970")) {
                    Ntime = Long.valueOf(LogTime.getString(1));
                    tempDatetime = LogTime.getString(1);
                }
            }
            LogTime.moveToLast();
            long tempTime = 0;
            if (LogTime.getCount() > 0 && !LogTime.getString(1).equals("0") && !LogTime.getString(1).startsWith("1970"))
                tempTime = Long.valueOf(LogTime.getString(1));
            LogTime.close();
            LogTime = Infos.singleton().W_db_Open("Run", "SELECT * FROM " + logTableName(DID_Str) + " where LogSN= ?", new String[]{Integer.toString(log)}, context, true, null, "");
            boolean bln_contain = false;
            if (LogTime.getCount() > 0)
                bln_contain = true;
            LogTime.close();
            // States 0x3a and 0x3b pass whatever their time; other states must not be older than
            // tempTime. With tempTime 1000, state 5 at "900" is dropped and null is returned.
            if ((SState == 0x3a || SState == 0x3b || tempTime <= Long.parseLong(tempDatetime)) && !bln_contain) {
                String PRCName = "";
                String PRCNickNM = "";
                sql = "SELECT UserName, NickNM FROM tbClientList where DID_Str= ? and FID_str=? ";
                Cursor cur = Infos.singleton().W_db_Open("Run", sql, new String[]{DID_Str, FID_Str}, context, true, null, "");
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    PRCName = cur.getString(0);
                    PRCNickNM = cur.getString(1);
                    // An empty or missing nickname falls back to the user name, so AppendLogTask
                    // always gets the best name available.
                    if (PRCNickNM == null || PRCNickNM.equals(""))
                        PRCNickNM = PRCName;
                }
                cur.close();

                resource = new Log();
                resource._ID = useScope;
                resource.DID = DID_Str;
                resource.EVENT_CODE = TempState;
                resource.LOG_SERIAL_NUMBER = sn;
                resource.version = version;
                if (!tempDatetime.equals(""))
                    resource.TIME_STAMP = tempDatetime;
                else
                    resource.TIME_STAMP = datetime;
                resource.DID_FID_SN = SN_temp;
                resource.additional_data = AuthorizationCode;

                byte[] temp_SN_Byte = String_Byte.IntToBytes(Integer.parseInt(SN_temp));
                // Keeps elements 2 and 3 of the four-byte array that IntToBytes makes from
                // SN_temp. Their hex form is the SN string written to the log and client tables.
                byte[] SN = {temp_SN_Byte[2], temp_SN_Byte[3]};
                String SN_Per_LOG = "";
                SN_Per_LOG = String_Byte.bytArrayToHex(SN);

                // A 0x3a (58) entry logs with AuthorizationCode as its FID. A 0x3b entry needs an
                // earlier Event 58 row: that row's FID_Str plus AuthorizationCode gives the full
                // FID, whose client and delete-list rows then get the SN.
                if (SState == 0x3a || SState == 0x3b) {
                    if (SState == 0x3a)
                        Infos.singleton().appendLog(Ntime, SN_Per_LOG, SState, DID, AuthorizationCode, Integer.parseInt(sn), "", "", "0", "", 0, SN_Per_LOG, "tbLog");
                    else if (SState == 0x3b) {
                        String temp_Sql = "SELECT FID_Str FROM " + logTableName(DID_Str) + " where Event=58 order by SN DESC limit 1";
                        Cursor mLogCursor = Infos.singleton().W_db_Open("Run", temp_Sql, null, context, true, null, "");
                        mLogCursor.moveToLast();
                        if (mLogCursor.getCount() > 0) {
                            String temp_FID_Str = mLogCursor.getString(0);
                            String full_FID_Str = temp_FID_Str + AuthorizationCode;
                            ContentValues values_temp = new ContentValues();
                            values_temp.put("SN_Str", SN_Per_LOG);
                            values_temp.put("UserID", SN);
                            Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, full_FID_Str}, context, false, values_temp, "tbClientList");

                            values_temp.clear();
                            values_temp.put("SN_Str", SN_Per_LOG);
                            Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, full_FID_Str}, context, false, values_temp, "tbDeleteList");

                            Infos.singleton().appendLog(Ntime, SN_Per_LOG, SState, DID, AuthorizationCode, Integer.parseInt(sn), "", "", "0", "", 0, SN_Per_LOG, "tbLog");
                            file_stream.writeText_continue("Info1", "log_58.txt", "SN_Str: " + SN_Per_LOG + ", LogState: " + SState + ", half_FID: " + AuthorizationCode + "\n", true);
                        }
                        mLogCursor.close();
                    }
                }

                // Every accepted entry also goes through AppendLogTask, with the client's display
                // name and the resolved FID_Str.
                AppendLogTask.AppendLog(Ntime, PRCNickNM, SState, DID, FID_Str, log, context);
                infos.getClientSN(DID_Str, FID_Str);

                //Save battery state
                if (battery != null && !battery.equals("")) {
                    ContentValues temp_value = new ContentValues();
                    String low_bat = ConvertMap.LowBattery_down(Integer.parseInt(battery));
                    String Name = (Infos.singleton().getLockNameByDID(DID_Str));
                    if (low_bat.equals("1")) {
                        API_General_Fun.DeleteBatteryNotify(DID_Str, context);
                        NotificationMM.NotificationShow("LowBattery", DID_Str, Name, "", context);
                    }
                    boolean updateDB = false;
                    if (!low_bat.equals("5")) {
                        temp_value.put("LowBattery", low_bat);
                        updateDB = true;
                    }
                    int dtime = (int) (Ntime / 1000);
                    if (dtime > Infos.singleton().getBatt_Time(DID_Str)) {
                        temp_value.put("BatteryDate", dtime);
                        updateDB = true;
                    }
                    if (updateDB)
                        Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, context, false, temp_value, "tbDeviceList");
                }
            }
        }
        // MLOG stays open through the whole method and is closed here on every path after the
        // early return at the roll and FID check.
        MLOG.close();
        return resource;
    }

    public static void sub_SavePRC_DB(final byte[] UnCredential, final String Email, final Context mContext, final int OTA_CommSN,
                                      final String AR_Type) {
        // The network lookup runs on a new thread, so this method returns at once. SavePRC_DB runs
        // only when getPublicInfo succeeds, and the UI refresh is posted to the main handler only
        // after it finishes. Failures are only logged, so the caller never learns the outcome.
        Thread th = new Thread(new Runnable() {
            public void run() {
                try {
                    ResultWithData result;
                    result = AccountApi.getPublicInfo(Email);
                    if (result.result == Result.SUCCESS) {
                        String UserName = ((PublicAccount) result.data).username;
                        String FID = ((PublicAccount) result.data).FID;
                        SavePRC_DB(UnCredential, Email, UserName, mContext, OTA_CommSN, FID, AR_Type);

                        CoreDB.RefreshUI RefreshUI = new CoreDB.RefreshUI("Client_Refresh", true);
                        MyApp.handler_event_UI.post(RefreshUI);
                    }
                } catch (Exception e) {
                    new LogException(e);
                }
            }
        });
        th.start();

    }

    public static void ClaimLockDB(Context context, String DID_Str, int rooling_no, int OTA_CommSN, String IsAuthority) {

        // Acts only when the incoming rolling number is at least the admin rolling number and an
        // admin row (SN '00' or '0000') exists. Then a non-empty IsAuthority is stored as the
        // login hash, and Otp1 is set to "1".
        Infos infos = Infos.singleton();
        if (infos.getAdminRollingNO(DID_Str) <= rooling_no) {

            Cursor Mcursor = Infos.singleton().W_db_Open("Run", "SELECT CommSeq_SN FROM tbDeviceList where DID_Str=? and (SN_Str= '00' or SN_Str='0000')", new String[]{DID_Str}, context, true, null, "");
            if (Mcursor.getCount() > 0) {
                Mcursor.moveToFirst();
                Mcursor.getInt(0);
                if (Mcursor.getInt(0) > OTA_CommSN)
                    Mcursor.getInt(0);
                if (!IsAuthority.equals("")) {
                    ContentValues values = new ContentValues();
                    values.put("DID_LoginHash", IsAuthority);
                    values.put("Otp1", "1");
                    Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{DID_Str}, context, false, values, "tbDeviceList");
                }
            }
            Mcursor.close();
        }
    }

    public static boolean Remove_ClaimLock(Context context, String DID_Str, String Rolling_No) {
        String sql = "";
        Cursor mcursor = null;

        // The private key is loaded into OTA_RSA_Handle before the database check, so that happens
        // even when the method returns false.
        OTA_RSA_Handle.Get_PrivateKey(new DB_Operation(context).GetPrivateKey());
        try {
            sql = "SELECT RollingNO FROM tbDeviceList where DID_Str=? and (SN_Str= '00' or SN_Str='0000')";
            mcursor = Infos.singleton().W_db_Open("Run", sql, new String[]{DID_Str}, context, true, null, "");
            // Returns true whenever an admin row exists, but deletes the lock only when the stored
            // rolling number is strictly lower than Rolling_No. A non-numeric Rolling_No is caught
            // and gives false, and the finally block closes the cursor on every path.
            if (mcursor.getCount() > 0) {
                mcursor.moveToFirst();
                LogShow.Log_Show("**ServerLog**Remove_ClaimLock", "DID_Str: " + DID_Str + ", DB_Roll: " + Integer.toString(mcursor.getInt(0)) + ", OTA_Roll: " + Rolling_No);
                if (mcursor.getInt(0) < Integer.valueOf(Rolling_No))
                    API_General_Fun.DeleteClientLock(String_Byte.HextoByteArray(DID_Str), true, 0, context, true);

                return true;
            }
        } catch (Exception e) {
            new LogException(e);
        } finally {
            if (mcursor != null)
                mcursor.close();
        }
        return false;
    }

    public static boolean UpdateLockNM(String DID_New, String DID_Str, PublicAccount admin, int rooling_no, Context context) {

        Infos infos = Infos.singleton(context);

        int Delete_Roll = infos.getDeleteRollingNO(DID_Str);

        LogShow.Log_Show("**ServerLog**UpdateAdminFID_inClient", "DID_Str: " + DID_Str + ", Delete DB_Roll: " + Integer.toString(Delete_Roll) + ", Server roll: " + Integer.toString(rooling_no));
        // With Delete_Roll 3, roll 3 renames without resetting SeqNO, roll 4 renames and resets
        // SeqNO to 0, and roll 2 returns false without writing.
        if (rooling_no >= Delete_Roll) {
            String sql = "";
            ContentValues values;

            values = new ContentValues();
            values.put("DeviceNM", DID_New);
            values.put("Administrator", admin.username);
            values.put("FID_Str", Infos.singleton().getFid());
            values.put("Admin_FID_Str", admin.FID);

            file_stream.writeText_continue("Info1", "LockNM.txt", "UpdateLockNM: " + DID_New + MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n", true);
            sql = "SELECT DeviceNM, Lock_NickNM FROM tbDeviceList where DID_Str=? ";
            Cursor tb_cursor = Infos.singleton().W_db_Open("Run", sql, new String[]{DID_Str}, context, true, null, "");
            tb_cursor.moveToFirst();
            // Lock_TwoNM gets the lower-cased new name only when the device already has a
            // non-empty Lock_NickNM.
            if (tb_cursor.getCount() > 0 && !tb_cursor.getString(1).equals(""))
                values.put("Lock_TwoNM", DID_New.toLowerCase());

            values.put("DeviceNM", DID_New);
            values.put("RollingNO", rooling_no);
            file_stream.writeText_continue("Info1", "Rolling.txt", "UpdateLockNM: " + Integer.toString(rooling_no) + "\n", true);

            tb_cursor.close();
            Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, context, false, values, "tbDeviceList");

            values.clear();
            values.put("RollingNO", rooling_no);
            file_stream.writeText_continue("Info1", "Rolling.txt", "UpdateLockNM: " + Integer.toString(rooling_no) + "\n", true);

            if (rooling_no > Delete_Roll)
                values.put("SeqNO", 0);
            Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, context, false, values, "tbNewSeqNO");

            //回傳更名後，新增一筆誰改成甚麼名字的deletelog
            Infos.singleton().W_db_Open("Delete", "Delete from tbDeleteList where DID_Str= ? and FID_Str= ?", new String[]{DID_Str, admin.FID}, context, false, null, "");
            Infos.singleton().appendDeleteList(admin.username, DID_Str, "ffff", admin.FID, "", admin.email, "tbDeleteList");

            return true;
        }
        return false;
    }

    public static void UpdateUserNM(String user_name, PublicAccount public_account) {
        String fid = public_account.FID;
        ContentValues TempValues = new ContentValues();

        TempValues.clear();
        // Only the first client row with this FID decides whether the nickname is empty. When it
        // is, the name is also copied into the delete list, every tbLog table and Otp2 on
        // tbDeviceList.
        Cursor Mcursor = Infos.singleton().W_db_Open("Run", "SELECT NickNM FROM tbClientList where FID_Str=? ", new String[]{fid}, MyApp.mContext, true, null, "");
        if (Mcursor.getCount() > 0) {
            Mcursor.moveToFirst();

            if (Mcursor.getString(0) == null || Mcursor.getString(0).equals("")) {
                //連動所有UseNM
                TempValues.put("UserName", user_name);
                Infos.singleton().W_db_Open("Update", "FID_Str= ?", new String[]{fid}, MyApp.mContext, false, TempValues, "tbDeleteList");

                TempValues.clear();
                TempValues.put("UserNM", user_name);
                TempValues.put("Nick_UserNM", user_name.toLowerCase());

                String[] tableNames = {"tbLog%"};

                // sqlite_master lists the database's tables. The pattern 'tbLog%' matches tbLog
                // and each per-lock tbLog_ table, and every match gets UserNM and a lower-cased
                // Nick_UserNM for this FID.
                String Get_temp_BT = "SELECT name FROM sqlite_master WHERE name like '" + tableNames[0] + "' and type='table' ";
                Cursor Bt_Cursor = Infos.singleton().W_db_Open("Run", Get_temp_BT, null, MyApp.mContext, true, null, "");

                if (Bt_Cursor.moveToFirst()) {
                    while (!Bt_Cursor.isAfterLast()) {
                        String databaseName = Bt_Cursor.getString(0);
                        Infos.singleton().W_db_Open("Update", "FID_Str= ?", new String[]{fid}, MyApp.mContext, false, TempValues, databaseName);
                        Bt_Cursor.moveToNext();
                    }
                }
                Bt_Cursor.close();

                TempValues = new ContentValues();
                TempValues.clear();
                TempValues.put("Otp2", "1");//連動所有UseNM
                Infos.singleton().W_db_Open("Update", "FID_Str= ?", new String[]{fid}, MyApp.mContext, false, TempValues, "tbDeviceList");

            }
        }
        Mcursor.close();

        // These three updates run whether or not the nickname was empty, so the client rows, the
        // device rows where this FID is admin, and the delete list always get the new name.
        TempValues.clear();
        TempValues.put("UserName", user_name);
        Infos.singleton().W_db_Open("Update", "FID_Str= ?", new String[]{fid}, MyApp.mContext, false, TempValues, "tbClientList");

        TempValues.clear();
        TempValues.put("Administrator", user_name);
        Infos.singleton().W_db_Open("Update", "Admin_FID_Str= ?", new String[]{fid}, MyApp.mContext, false, TempValues, "tbDeviceList");

        TempValues.clear();
        TempValues.put("UserName", user_name);
        TempValues.put("DelEmail", public_account.email);
        Infos.singleton().W_db_Open("Update", "FID_Str= ?", new String[]{fid}, MyApp.mContext, false, TempValues, "tbDeleteList");
    }

    public static byte[] GetEn_RollingNO(int EN_Rolling, byte[] Public_Fun_Data) {
        PublicKey pu = null;
        byte[] encryptedData = null;
        try {
            // The key bytes are Base64 text of an X.509 public key. If decoding or parsing fails,
            // the error is logged and pu stays null for the encryption step.
            KeyFactory kf = KeyFactory.getInstance("RSA");
            pu = kf.generatePublic(new X509EncodedKeySpec(Base64.decode(Public_Fun_Data, Base64.DEFAULT)));
        } catch (InvalidKeySpecException e) {
            new LogException(e);
        } catch (NoSuchAlgorithmException e) {
            new LogException(e);
        }
        // The rolling number is encrypted as its decimal text, so 12 becomes the two bytes of
        // "12". The result is null if encryption throws.
        String temp_string = Integer.toString(EN_Rolling);

        try {
            encryptedData = RSA_Encrypt.encrypt(temp_string.getBytes(), pu);
        } catch (NoSuchPaddingException e) {
            new LogException(e);
        } catch (Exception e) {
            new LogException(e);
        }

        return encryptedData;
    }

    public static void Re_StartPrepare(boolean isInvalidAccount, Context context) {
        // The reset order matters: notifications and login flags are cleared first, then app data
        // and default preferences are wiped, and only then are the tables created again. The next
        // screen is started last.
        NotificationSender.cancel_all(context);
        MyApp.IsTableWork_Var = false;
        MyApp.IsLogin_Var = false;
        ClearAll_Data.clearApplicationData(context);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();

        try {
            Thread.sleep(500);
            API_DBHelper.tableCreate(context);
        } catch (Exception e) {
            new LogException(e);
        }

        Intent it = new Intent(context, AppSetupActivity.class);
        if (isInvalidAccount) {
            it = new Intent(context, Invalid_Account.class);
        }
        // NEW_TASK with CLEAR_TASK lets a non-activity context start the screen and removes the
        // existing back stack, so the user cannot go back into the old session.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(it);
    }

    public static boolean UpdateAdminFID_inClient(String DID_Str, String Admin_FID, int rooling_no, Context context) {
        int Delete_SN = Infos.singleton(context).getDeleteSN(DID_Str);
        int Delete_Roll = Infos.singleton(context).getDeleteRollingNO(DID_Str);
        LogShow.Log_Show("**ServerLog**UpdateAdminFID_inClient", "DID_Str: " + DID_Str + ", FID_Str: " + Admin_FID + "Delete DB_Roll: " + Integer.toString(Delete_Roll) + ", Delete_Seq: " + Integer.toString(Delete_SN) + ", Server roll: " + Integer.toString(rooling_no));
        // 已有不同的管理者FID時回傳false
        boolean IsSameAdmin = true;
        // A stale roll returns true and writes nothing. An accepted roll always overwrites
        // Admin_FID_Str, even when the result is false because a different admin FID was stored.
        if (rooling_no >= Delete_Roll) {
            ContentValues values = new ContentValues();
            Cursor mcursor = Infos.singleton().W_db_Open("Run", "SELECT Admin_FID_Str FROM tbDeviceList where DID_Str=? ", new String[]{DID_Str}, context, true, null, "");
            if (mcursor.getCount() > 0) {
                mcursor.moveToFirst();
                if (mcursor.getString(0) != null && !mcursor.getString(0).equals("") && !Admin_FID.equals(mcursor.getString(0))) {
                    IsSameAdmin = false;
                } else {
                    IsSameAdmin = true;
                }
            } else {
                IsSameAdmin = true;
            }
            values.clear();
            values.put("Admin_FID_Str", Admin_FID);
            Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, context, false, values, "tbDeviceList");
            mcursor.close();
        }
        return IsSameAdmin;
    }

    private static String logTableName(String DID_Str) {
        // Each lock has its own log table, named "tbLog_" followed by the DID decoded and
        // re-encoded to hex, so every caller builds the same name from the same DID bytes.
        return "tbLog_" + String_Byte.bytArrayToHex(String_Byte.HextoByteArray(DID_Str));
    }
}
