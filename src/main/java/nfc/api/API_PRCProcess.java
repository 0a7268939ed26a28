/*
 * Runs a phone-side pairing flow against an NFC tag and between an admin phone and a client phone,
 * and records the outcome in SQLite tables. PRC_GetTID, PRC_ClientRegister and PRC_ClientUpdate
 * follow the same tag pattern: write a command in two frames, read a one-byte length, read the
 * data, then branch on status bytes just past the MimeType text. The peer messages run in a fixed
 * order: stat1 (P2P_ClientRandom), stat2 (P2P_AdminSendSession), stat3, the admin check, stat4 and
 * stat5. RSA keys and AdminSessionKey pass between these steps through static fields.
 * PRC_TID_Transfer and SavePRC_DB parse or store the pairing data, and their database calls rely
 * on mContext, which only the constructor sets.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.tech.IsoDep;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.Call_SSL;
import general.ssl.nfc.RSA_Encrypt;
import general.ssl.nfc.Scramble_Fun;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

public class API_PRCProcess {

    /**
     * Both halves are set together by P2P_AdminSendSession. The public half encrypts the session
     * bytes in P2P_ClientSendAddminSession, and the private half decrypts them in
     * P2P_Admin_CheckSessionKey, so P2P_AdminSendSession must run first on the admin side.
     */
    public static PublicKey AdminPubKey;
    public static PrivateKey AdminPriKey;

    /**
     * Filled by P2P_ClientRandom from a freshly generated RSA pair. P2P_AdminSendSession reads
     * ClientPubKey to encrypt AdminSessionKey, so it must be set before that call.
     */
    public static PublicKey ClientPubKey;
    public static PrivateKey ClientPriKey;
    /**
     * Static, so the Context of the most recently constructed instance serves every static method
     * that uses it. It stays null until a constructor runs, and the queries and the DBHelper
     * lookup receive whatever value it holds.
     */
    private static Context mContext;
    /**
     * One shared 16-byte array. P2P_AdminSendSession fills it in place, P2P_Admin_CheckSessionKey
     * compares the decrypted reply against it, and P2P_AdminSendLast_PRC_TID uses it as the AES
     * key, so all three work on the same value within one pairing.
     */
    public static byte[] AdminSessionKey = new byte[16];

    /**
     * Only stores the context and keeps no per-instance state, so constructing a second instance
     * replaces the context used by every static call.
     */
    public API_PRCProcess(Context context) {
        mContext = context;
    }


    /**
     * Finds the first element whose leading byte is 24, treats the element after it as an SN, and
     * checks whether tbPRC_TID holds a row for did_Str with that SN in hex. Either way, rows
     * flagged Admin_Client 'T' are then settled. When the SN row exists they are kept and the flag
     * is reset to "0". Otherwise they are deleted, which also happens when no element starts with
     * 24.
     */
    public static void GetTID_Property(ArrayList<byte[]> recdata, String did_Str) {


        boolean isKeyExist = false;
        for (int idx = 0; idx < recdata.size(); idx++) {
            if (recdata.get(idx)[0] != new byte[]{24}[0])
                continue;
            // Expects an element after the marker; the lookup compares the hex text of that whole
            // element with SN_Str.
            String sn_check = String_Byte.bytArrayToHex(recdata.get(idx + 1));
            Cursor command = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbPRC_TID where DID_Str=? and SN_Str= ?", new String[]{did_Str, sn_check}, mContext, true, null, "");
            if (command.getCount() > 0)
                isKeyExist = true;
            command.close();
            // Stops after the first marker element whether or not its SN matched, so later marker
            // elements are never checked.
            break;
        }

        try {
            if (isKeyExist) {
                ContentValues cv = new ContentValues();
                cv.put("Admin_Client", "0");
                // The where clause 'Admin_Client=?' with "T" is not tied to did_Str, so every
                // flagged row in tbPRC_TID gets "0".
                Infos.singleton().W_db_Open("Update", "Admin_Client=?", new String[]{"T"}, MyApp.mContext, false, cv, "tbPRC_TID");
            } else {
                String remove_Str = "Delete FROM tbPRC_TID where Admin_Client= 'T'";
                Infos.singleton().W_db_Open("Delete", remove_Str, null, MyApp.mContext, false, null, "");
            }
        } catch (Exception pEx) {
            // Failures are logged and swallowed, so the caller gets no signal that the update or
            // delete did not happen.
            new LogException(pEx, "GetTID_Property");
        }

    }

    /**
     * Runs one tag round. It sends the TID request built from recdata_Complete, reads the reply,
     * and returns "GetAll" when the flag byte is 1. Otherwise it sends a closing no-data command,
     * passes the reply to PRC_Response with a success flag taken from the final status word, and
     * returns "PRC_TID_OK". Any exception yields "PRC_TID_Fail".
     */
    public static String PRC_GetTID(byte[] recdata_Complete, String did_Str, IsoDep card, byte[] lastCommandID) throws IOException {
        String prcUnlock = "PRC_TID_Fail";


        byte[] ReadDataLen;

        // ISO 7816 success status word 90 00. Only the reply to the second frame of the closing
        // write is compared with it.
        byte[] check_Statis_Code = new byte[]{(byte) 0x90, 0x00};
        try {
            byte[] GetTIDCommand = IsoDep_Interface.IsoDep_PRC_TID(recdata_Complete);

            // Each command goes out as two frames built from the same payload, Wrap_NDEF first and
            // then Wrap_NDEF_2nd. Every tag write in this class repeats this pairing.
            byte[] GetTIDWriteCommand = IsoDep_Access.Wrap_NDEF(GetTIDCommand);
            byte[] recdata = IsoDep_Access.TransceiveTag(card, GetTIDWriteCommand, "GetTID_Write", "write");
            byte[] GetTIDWriteCommand_2nd = IsoDep_Access.Wrap_NDEF_2nd(GetTIDCommand);
            IsoDep_Access.TransceiveTag(card, GetTIDWriteCommand_2nd, "GetTID_Write", "");

            byte[] GetTIDReadCommand = IsoDep_Access.Read_NDEF_Len();
            byte[] recDataLen = IsoDep_Access.TransceiveTag(card, GetTIDReadCommand, "GetTID_Read", "");
            // Only byte 1 of the length reply is used, so the length of the data read is limited
            // to what one byte can hold.
            ReadDataLen = new byte[]{recDataLen[1]};

            byte[] GetTIDReadDataCommand = IsoDep_Access.Read_NDEF_Data(ReadDataLen);
            byte[] readData = IsoDep_Access.TransceiveTag(card, GetTIDReadDataCommand, "GetTID_Read", "");
            // Fields start right after the MimeType text. With a 10-character MimeType the flag is
            // readData[13], and the other tag methods read bytes 14 and 15 as a two-byte step
            // marker.
            if (readData[GlobalVar.MimeType.length() + 3] == 0x01) {
                prcUnlock = "GetAll";
            } else {
                // The two bytes handed to NoData_Combine differ per step: {4, 2} here and {4, 5}
                // at the third registration tap.
                byte[] noDataCommand = IsoDep_Interface.NoData_Combine(new byte[]{4, 2});
                byte[] finishWriteCommand = IsoDep_Access.Wrap_NDEF(noDataCommand);
                recdata = IsoDep_Access.TransceiveTag(card, finishWriteCommand, "GetTID_Finish_Write", "write");
                byte[] rebrp_command2_2nd = IsoDep_Access.Wrap_NDEF_2nd(noDataCommand);
                recdata = IsoDep_Access.TransceiveTag(card, rebrp_command2_2nd, "GetTID_Finish_Write", "");
                if (!Arrays.equals(recdata, check_Statis_Code))
                    IsoDep_Interface.PRC_Response(readData, false, lastCommandID, mContext);
                else {
                    IsoDep_Interface.PRC_Response(readData, true, lastCommandID, mContext);
                }
                // Reached on both branches of the status check. A mismatch only changes the flag
                // given to PRC_Response, not the returned string.
                prcUnlock = "PRC_TID_OK";
            }
        } catch (Exception pEx) {
            new LogException(pEx);
        }
        return prcUnlock;

    }

    /**
     * Builds the client's first message. It generates a fresh RSA key pair, keeps it in
     * ClientPubKey/ClientPriKey, and returns the ASCII text "start" followed by the encoded public
     * key. Because "start" takes 5 bytes, the key begins at index 5 and the result length is 5
     * plus the key length.
     */
    public static byte[] P2P_ClientRandom() throws Exception {
        SecureRandom sr2 = new SecureRandom();


        String p2p_start = "start";
        byte[] p2p_start_byte = p2p_start.getBytes();
        // The pair is read back from RSA_Encrypt.public_k and private_k right after generation, so
        // no other key generation may run between these statements.
        RSA_Encrypt.generateKey(sr2, 512);
        ClientPubKey = RSA_Encrypt.public_k;
        ClientPriKey = RSA_Encrypt.private_k;

        // convert public key to byte[]
        byte[] PubKey_Byte = RSA_Encrypt.ConvertPublicKeyToByte(ClientPubKey);

        int stat1_size = p2p_start_byte.length + PubKey_Byte.length;
        byte[] stat1_byte = new byte[stat1_size];
        // Plain concatenation: indexes below the prefix length copy "start", and the rest copy
        // PubKey_Byte shifted back by that length.
        for (int i = 0; i < stat1_byte.length; i++) {
            if (i < p2p_start_byte.length) {
                stat1_byte[i] = p2p_start_byte[i];
            } else {
                stat1_byte[i] = PubKey_Byte[i - p2p_start_byte.length];
            }
        }

        return stat1_byte;
    }

    /**
     * Builds the admin's reply to stat1. It creates a new admin RSA pair and a random 16-byte
     * session key, and encrypts the key with ClientPubKey. It returns "stat2" + admin public key +
     * encrypted session key + the decimal text of GlobalVar.nowProtocol. Each call replaces the
     * admin keys and the session key, so any earlier stat2 no longer matches.
     */
    public static byte[] P2P_AdminSendSession() throws Exception {


        SecureRandom sr2 = new SecureRandom();
        RSA_Encrypt.generateKey(sr2, 512);
        // Overwrites the shared AdminSessionKey array in place. These 16 bytes are what
        // P2P_Admin_CheckSessionKey expects back and what stat4 encrypts under.
        sr2.nextBytes(AdminSessionKey);

        AdminPubKey = RSA_Encrypt.public_k;
        AdminPriKey = RSA_Encrypt.private_k;
        // convert public key to byte[]
        byte[] PubKey_Byte = RSA_Encrypt.ConvertPublicKeyToByte(AdminPubKey);


        byte[] send_session = RSA_Encrypt.encrypt(AdminSessionKey, ClientPubKey);

        // The protocol number is sent as text, so its length varies: nowProtocol 3 adds one byte
        // "3", and 12 adds two bytes "12".
        String PRC_TID_Str = String.valueOf(GlobalVar.nowProtocol);
        byte[] PRC_TID_byte = PRC_TID_Str.getBytes();

        //send AES Key
        String statis = "stat2";
        byte[] statis_byte = statis.getBytes();
        // The literal 5 is the byte length of "stat2". The sections are the tag at [0,5), then the
        // key bytes, then the ciphertext, then the protocol text.
        int stat2_size = 5 + PubKey_Byte.length + send_session.length + PRC_TID_byte.length;
        byte[] stat2_byte = new byte[stat2_size];

        for (int i = 0; i < stat2_byte.length; i++) {
            if (i < 5) {
                stat2_byte[i] = statis_byte[i];
            } else if (i < (5 + PubKey_Byte.length)) {
                stat2_byte[i] = PubKey_Byte[i - 5];
            } else if (i < (5 + PubKey_Byte.length + send_session.length)) {
                stat2_byte[i] = send_session[i - 5 - PubKey_Byte.length];
            } else {
                stat2_byte[i] = PRC_TID_byte[i - 5 - PubKey_Byte.length - send_session.length];
            }
        }
        return stat2_byte;
    }

    /**
     * Builds the client's stat3. It RSA-encrypts the session bytes received from the admin with
     * AdminPubKey. It returns "stat3" + that ciphertext + the blob from the first tbSecurity row +
     * a 16-byte user name + two suffix bytes.
     */
    public static byte[] P2P_ClientSendAddminSession(byte[] Admin_Session, String Security_suffix) throws Exception {

        SQLiteDatabase db;
        db = API_DBHelper.getInstance(mContext).getWritableDatabase();
        String statis = "stat3";
        byte[] statis_byte = statis.getBytes();

        // AdminPubKey must already hold the admin's key at this point; within this class only
        // P2P_AdminSendSession assigns it.
        byte[] send_admin_session = RSA_Encrypt.encrypt(Admin_Session, AdminPubKey);


        String Query = "SELECT * FROM tbSecurity";
        Cursor c_security = db.rawQuery(Query, null);
        c_security.moveToFirst();

        // Reads column 1 of the first tbSecurity row. An empty table leaves the cursor without a
        // current row, and this read then throws.
        byte[] Security = c_security.getBlob(1);
        c_security.close();
        // The size counts Security_suffix.length(), but only two suffix bytes are written below,
        // so the layout expects a two-character suffix.
        int stat2_size = 5 + send_admin_session.length + Security.length + 16 + Security_suffix.length();

        String Device_Name = Infos.singleton(mContext).getUserName();
        // Fixed 16-byte name field: longer names are cut at 16 bytes and shorter ones are
        // zero-padded. For example, "Home" gives 4 text bytes then 12 zeros.
        byte[] name_byte = new byte[16];
        for (int i = 0; i < Device_Name.getBytes().length && i < name_byte.length; i++) {
            name_byte[i] = Device_Name.getBytes()[i];
        }

        byte[] stat2_byte = new byte[stat2_size];
        // Fills the tag, ciphertext, security blob and name. The suffix positions match none of
        // the branches here and are written by the next loop.
        for (int i = 0; i < (5 + send_admin_session.length + Security.length + 16 + Security_suffix.length()); i++) {
            if (i < 5) {
                stat2_byte[i] = statis_byte[i];
            } else if (i < (send_admin_session.length + 5)) {
                stat2_byte[i] = send_admin_session[i - 5];
            } else if (i < (send_admin_session.length + 5 + Security.length)) {
                stat2_byte[i] = Security[i - 5 - send_admin_session.length];
            } else if (i < ((send_admin_session.length + 5 + Security.length + 16))) {
                stat2_byte[i] = name_byte[i - 5 - send_admin_session.length - Security.length];
            }
        }
        // Writes exactly two bytes at offset 5 + ciphertext length + security length + 16, taken
        // from the start of Security_suffix's encoded bytes.
        for (int i = (send_admin_session.length + 5 + Security.length + 16); i < (send_admin_session.length + 5 + Security.length + 16 + 2); i++) {
            stat2_byte[i] = Security_suffix.getBytes()[i - 5 - send_admin_session.length - Security.length - 16];
        }

        return stat2_byte;

    }

    /**
     * Builds the admin's stat4. It copies GlobalVar.PreparePRC_TID into GlobalVar.PRC_TID,
     * AES-encrypts it through the native call with AdminSessionKey, and returns "stat4" followed
     * by the ciphertext. The global is assigned before encryption, so it changes even if
     * encryption throws.
     */
    public static byte[] P2P_AdminSendLast_PRC_TID() throws Exception {
        String statis = "stat4";
        byte[] statis_byte = statis.getBytes();
        GlobalVar.PRC_TID = GlobalVar.PreparePRC_TID;
        byte[] PRC_TID_cipher = NDKactivity.CallAesEncrypt(GlobalVar.PRC_TID, AdminSessionKey);

        int stat4_size = statis_byte.length + PRC_TID_cipher.length;

        byte[] stat4_byte = new byte[stat4_size];

        for (int i = 0; i < stat4_byte.length; i++) {
            if (i < statis_byte.length) {
                stat4_byte[i] = statis_byte[i];
            } else {
                stat4_byte[i] = PRC_TID_cipher[i - statis_byte.length];
            }
        }

        return stat4_byte;
    }

    /**
     * Admin check of stat3. It RSA-decrypts the received cipher with AdminPriKey, then looks up a
     * client row for GlobalVar.DID_Get_Str and the hex of FID_Check. A row whose status is not D,
     * E, F or G returns "PRC_Duplicate" before any comparison. Otherwise the result is "valid" or
     * "invalid", depending on whether the decrypted bytes equal AdminSessionKey.
     */
    public static String P2P_Admin_CheckSessionKey(byte[] SessionKey_Cipher, byte[] FID_Check) throws Exception {
        // Decryption runs before the duplicate lookup, so a cipher that cannot be decrypted throws
        // even for a client already on the list.
        byte[] check_fid = RSA_Encrypt.decrypt(SessionKey_Cipher, AdminPriKey);
        String FID_check_Str = String_Byte.bytArrayToHex(FID_Check);

        // select tbClientList by DID and FID
        Cursor c_client_list = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and FID_Str=?  and (ClientStatus<>'D' and ClientStatus<>'E' and ClientStatus<>'F' and ClientStatus<>'G')", new String[]{GlobalVar.DID_Get_Str, FID_check_Str}, mContext, true, null, "");
        c_client_list.moveToFirst();

        if (c_client_list.getCount()>0) {
        	c_client_list.close();
        	return "PRC_Duplicate";
        }
        c_client_list.close();
        //compare

        if (Arrays.equals(check_fid, AdminSessionKey)) {

            return "valid";

        } else
            return "invalid";
    }

    /**
     * Registers the client with the tag in GlobalVar.myCard over two taps. The second tap sends
     * the client tap command and inspects the reply; the third sends a closing no-data command and
     * inspects the final reply. The result is "Register_Fail", "Delete_Client", "NoPermission" or
     * "Unlock_OK". It is "CommError" when no case matches or when any step throws.
     */
    public static String PRC_ClientRegister(byte[] recdata, String DeviceName, String DID_Str) throws IOException {
        // Default result, kept when neither reply carries a recognised code and when any step
        // throws.
        String prcregister = "CommError";

        try {
            //Tap 2nd
            byte[] GetTIDCommand = IsoDep_Interface.IsoDep_PRC_ClientTap(recdata, DeviceName, DID_Str, mContext, false);
            byte[] GetTIDWriteCommand = IsoDep_Access.Wrap_NDEF(GetTIDCommand);
            IsoDep_Access.TransceiveTag(GlobalVar.myCard, GetTIDWriteCommand, "Register_Write", "write");

            byte[] RegisterWriteCommand_2nd = IsoDep_Access.Wrap_NDEF_2nd(GetTIDCommand);
            IsoDep_Access.TransceiveTag(GlobalVar.myCard, RegisterWriteCommand_2nd, "Register_Write", "");


            //开始读，先去检测长度
            byte[] RegisterReadCommand = IsoDep_Access.Read_NDEF_Len();
            byte[] recDataLen = IsoDep_Access.TransceiveTag(GlobalVar.myCard, RegisterReadCommand, "Register_Read", "");
            byte[] ReadDataLen = new byte[]{recDataLen[1]};
            //第二阶段是去读取真实数据
            byte[] RegisterReadDataCommand = IsoDep_Access.Read_NDEF_Data(ReadDataLen);
            byte[] readData = IsoDep_Access.TransceiveTag(GlobalVar.myCard, RegisterReadDataCommand, "Register_Read", "");


            // Only replies whose two bytes after the code are 04 04 are interpreted. Any other
            // reply goes straight to the third tap without calling PRC_Client_Response.
            if (readData[GlobalVar.MimeType.length() + 4] == 0x04 && readData[GlobalVar.MimeType.length() + 5] == 0x04) {

                if (readData[GlobalVar.MimeType.length() + 3] == new byte[]{12}[0])
                    return "Register_Fail";
                else if (readData[GlobalVar.MimeType.length() + 3] == new byte[]{14}[0]) {//删除database & 不用回应了
                    // Code 14 wipes every tbPRC_TID, tbClientList and tbDeviceList row for
                    // DID_Str, then returns without running the third tap.
                    String remove_str = "Delete FROM tbPRC_TID where DID_Str= " + "'" + DID_Str + "'";
                    Infos.singleton().W_db_Open("Delete", remove_str, null, MyApp.mContext, false, null, "");

                    remove_str = "Delete FROM tbClientList where DID_Str= " + "'" + DID_Str + "'";
                    Infos.singleton().W_db_Open("Delete", remove_str, null, MyApp.mContext, false, null, "");

                    remove_str = "Delete FROM tbDeviceList where DID_Str= " + "'" + DID_Str + "'";
                    Infos.singleton().W_db_Open("Delete", remove_str, null, MyApp.mContext, false, null, "");

                    file_stream.writeText_continue("Info", "Input.txt", "Delete PRC_Client_Response \n", true);


                    return "Delete_Client";
                } else if (readData != null)
                    IsoDep_Interface.PRC_Client_Response(readData, true, mContext);
            }

            //Tap 3rd
            byte[] noDataCommand = IsoDep_Interface.NoData_Combine(new byte[]{4, 5});
            // The third tap runs whenever the second reply did not end the method, and its reply
            // is read with the same length-then-data pattern.
            byte[] finishWriteCommand = IsoDep_Access.Wrap_NDEF(noDataCommand);
            IsoDep_Access.TransceiveTag(GlobalVar.myCard, finishWriteCommand, "Register_Finish_Write", "write");
            byte[] rebrp_command3_2nd = IsoDep_Access.Wrap_NDEF_2nd(noDataCommand);
            IsoDep_Access.TransceiveTag(GlobalVar.myCard, rebrp_command3_2nd, "Register_Finish_Write", "");

            // 开始读，先去检测长度
            RegisterReadCommand = IsoDep_Access.Read_NDEF_Len();
            recDataLen = IsoDep_Access.TransceiveTag(GlobalVar.myCard, RegisterReadCommand, "Register_Finish_Read", "");
            ReadDataLen = new byte[]{recDataLen[1]};

            //第二阶段是去读取真实数据
            RegisterReadDataCommand = IsoDep_Access.Read_NDEF_Data(ReadDataLen);
            byte[] finishData = IsoDep_Access.TransceiveTag(GlobalVar.myCard, RegisterReadDataCommand, "Register_Finish_Read", "");

            // The final reply must carry 04 05. Codes 0 and 6 lead to the response handling below,
            // and code 14 triggers the same wipe as in the second tap.
            if (finishData[GlobalVar.MimeType.length() + 4] == 0x04 && finishData[GlobalVar.MimeType.length() + 5] == 0x05) {

                // 00 and 06 are Java octal literals equal to 0 and 6.
                if (finishData[GlobalVar.MimeType.length() + 3] == 00 || finishData[GlobalVar.MimeType.length() + 3] == 06) {
                    file_stream.writeText_continue("Info", "Input.txt", "Before PRC_Client_Response \n", true);
                    try {
                        // Passes the second-tap readData, not finishData, with the flag false. An
                        // exception here is logged and does not stop the branch.
                        IsoDep_Interface.PRC_Client_Response(readData, false, mContext);
                    } catch (Exception ex) {
                        new LogException(ex);
                        file_stream.writeText_continue("Info", "Input.txt", "Exception, After PRC_Client_Response \n", true);
                    }
                    file_stream.writeText_continue("Info", "Input.txt", "After PRC_Client_Response \n", true);

                    // Code 6 returns "NoPermission" after the response call, without calling
                    // GetAdminLockNM or updating tbPRC_TID.
                    if (finishData[GlobalVar.MimeType.length() + 3] == 0x06) {
                        return "NoPermission";
                    } else {
                        // Code 0 stores the lock data from finishData, then clears Admin_Client
                        // for DID_Str in tbPRC_TID before reporting "Unlock_OK".
                        API_General_Fun.GetAdminLockNM(finishData, DID_Str, mContext, false, true, "", "");
                        ContentValues cv = new ContentValues();
                        cv.put("Admin_Client", "");
                        Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, MyApp.mContext, false, cv, "tbPRC_TID");
                        return "Unlock_OK";
                    }
                } else if (finishData[GlobalVar.MimeType.length() + 3] == new byte[]{14}[0]) {
                    //删除database & 不用回应了
                    String remove_str = "Delete FROM tbPRC_TID where DID_Str= " + "'" + DID_Str + "'";
                    Infos.singleton().W_db_Open("Delete", remove_str, null, MyApp.mContext, false, null, "");

                    remove_str = "Delete FROM tbClientList where DID_Str= " + "'" + DID_Str + "'";
                    Infos.singleton().W_db_Open("Delete", remove_str, null, MyApp.mContext, false, null, "");

                    remove_str = "Delete FROM tbDeviceList where DID_Str= " + "'" + DID_Str + "'";
                    Infos.singleton().W_db_Open("Delete", remove_str, null, MyApp.mContext, false, null, "");

                    file_stream.writeText_continue("Info", "Input.txt", "Delete PRC_Client_Response \n", true);

                    return "Delete_Client";
                }


            }
            // Only this fall-through path closes myCard; every earlier return leaves the
            // connection as it is.
            GlobalVar.myCard.close();
        } catch (Exception pEx) {
            // Any exception ends here and returns "CommError", including an index past the end of
            // a short reply.
            new LogException(pEx);
        }
        return prcregister;

    }


    /**
     * Runs a single-round update tap on GlobalVar.myCard. It sends the update command and reads
     * the reply. When the reply carries 04 06 with code 0 or 6, it stores lock data through
     * GetAdminLockNM and returns "Unlock_OK". Unlike PRC_ClientRegister, code 6 also counts as
     * success here. Any other reply returns "", as does any exception, and the card is not closed.
     */
    public static String PRC_ClientUpdate(byte[] recdata, String DeviceName) throws IOException {
        try {
            String prcregister = "";

            byte[] GetTIDCommand = IsoDep_Interface.IsoDep_PRC_UpdateTap(recdata, DeviceName, mContext);
            byte[] GetTIDWriteCommand = IsoDep_Access.Wrap_NDEF(GetTIDCommand);
            IsoDep_Access.TransceiveTag(GlobalVar.myCard, GetTIDWriteCommand, "Register_Update_Write", "write");
            byte[] RegisterWriteCommand_2nd = IsoDep_Access.Wrap_NDEF_2nd(GetTIDCommand);
            IsoDep_Access.TransceiveTag(GlobalVar.myCard, RegisterWriteCommand_2nd, "Register_Update_Write", "");


            //开始读，先去检测长度
            byte[] RegisterReadCommand = IsoDep_Access.Read_NDEF_Len();
            byte[] recDataLen = IsoDep_Access.TransceiveTag(GlobalVar.myCard, RegisterReadCommand, "Register_Update_Read", "");
            byte[] ReadDataLen = new byte[]{recDataLen[1]};
            //第二阶段是去读取真实数据
            byte[] RegisterReadDataCommand = IsoDep_Access.Read_NDEF_Data(ReadDataLen);
            byte[] readData = IsoDep_Access.TransceiveTag(GlobalVar.myCard, RegisterReadDataCommand, "Register_Update_Read", "");
            // Uses the same MimeType-relative layout: the code at +3 and the two-byte step marker
            // at +4 and +5.
            if (readData[GlobalVar.MimeType.length() + 4] == 0x04 && readData[GlobalVar.MimeType.length() + 5] == 0x06) {
                if ( readData[GlobalVar.MimeType.length() + 3] == 00 ||  readData[GlobalVar.MimeType.length() + 3] == 06) {
                    API_General_Fun.GetAdminLockNM(readData, DeviceName, mContext, false, true, "", "");
                    prcregister = "Unlock_OK";
                }
            }

            return prcregister;
        } catch (Exception pEx) {
            new LogException(pEx);
            return "";
        }

    }

    /**
     * Opens and closes three cursors for GlobalVar.DID_Get_Str without reading any column, and
     * returns "PRC_Admin_OK" whenever the queries complete.
     */
    public static String PRC_Admin_AfterWrite(byte[] AfterWrite_Message, byte[] AfterWrite_Result) {

        Cursor device_list = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=? ", new String[]{GlobalVar.DID_Get_Str}, mContext, true, null, "");
        device_list.moveToFirst();

        Cursor prc_tid = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbPRC_TID where DID_Str=? ", new String[]{GlobalVar.DID_Get_Str}, mContext, true, null, "");
        prc_tid.moveToFirst();

        Cursor prc_tid_All = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbPRC_TID ", null, mContext, true, null, "");

        device_list.close();
        prc_tid_All.close();
        prc_tid.close();

        return "PRC_Admin_OK";

    }

    /**
     * Records the new client on the admin side after a client write, for the device selected by
     * GlobalVar.DID_Get_Str. It adds or replaces the tbClientList row keyed by DID and client FID,
     * and marks unread rows. It then deletes the matching tbPRC_TID row, appends a log entry with
     * status 12, and sets access rights. AfterWrite_Message serves as the client SN and
     * AfterWrite_Result as the client name.
     */
    public static void SavePRC_DB(byte[] AfterWrite_Message, byte[] AfterWrite_Result, byte[] Client_FID_Str) throws IOException {

        Cursor curser_device = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=? ", new String[]{GlobalVar.DID_Get_Str}, mContext, true, null, "");
        curser_device.moveToFirst();
        String FID_Client_Str = String_Byte.bytArrayToHex(Client_FID_Str);
        String SN_Client_Str = String_Byte.bytArrayToHex(AfterWrite_Message);

        // The DID comes from blob column 5 of the device row, converted to hex. A missing device
        // row makes this read throw.
        String DID_Str = String_Byte.bytArrayToHex(curser_device.getBlob(5));
        //每台裝置的第一位
        int LocalCommSN = Infos.singleton(mContext).getCommSN(DID_Str);


        /*Add new client to database*/

        Cursor curser_client = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and FID_Str=?", new String[]{DID_Str, FID_Client_Str}, mContext, true, null, "");
        // A new DID/FID pair is inserted directly. An existing pair keeps column 25, has its row
        // deleted and is inserted again, which also resets UTC_FirstPair to the current time.
        if (curser_client.getCount() == 0) {


            Infos.singleton().appendClientList(
                    curser_device.getBlob(5),  //DID
                    curser_device.getString(2),      //DName
                    AfterWrite_Message,              //Number    SN
                    new String(AfterWrite_Result).toString(),//ClientName
                    "N",    //ClientStatus
                    "",              //MAC
                    System.currentTimeMillis(), //UTC_FirstPair
                    "",     //UTC_EXP
                    "",                //UTC_Access
                    "",             //EndTime
                    "",           //Repeat
                    "P",         //Acess
                    Client_FID_Str,        //Security(FID)
                    FID_Client_Str,        //FID_Str
                    "M",                 //M: module V: Virtual
                    null,   //信箱
                    null,
                    null,
                    0L,         //even data
                    0L,
                    "",
                    "",
                    "",          //Device Name
                    "1",     //No results
                    LocalCommSN,        //comm_SN
                    "1",           //0 is authorize number, 1 is received number
                    "1",            //1 is authorize
                    "0",
                    "tbClientList");
        } else {
            curser_client.moveToFirst();
            String userName_Change = "";
            // A null column 25 keeps the empty default, so the re-inserted row gets "" in that
            // slot.
            if (curser_client.getString(25) != null)
                userName_Change = curser_client.getString(25);

            String remove_Str = "Delete FROM tbClientList where DID_Str= " + "'" + DID_Str + "'" + " and FID_Str= " + "'" + FID_Client_Str + "'";
            Infos.singleton().W_db_Open("Delete", remove_Str, null, MyApp.mContext, false, null, "");

            Infos.singleton().appendClientList(
                    curser_device.getBlob(5),  //DID
                    curser_device.getString(2),      //DName
                    AfterWrite_Message,              //Number    SN
                    new String(AfterWrite_Result).toString(),//ClientName
                    "N",    //ClientStatus
                    "",              //MAC
                    System.currentTimeMillis(), //UTC_FirstPair
                    "",     //UTC_EXP
                    "",                //UTC_Access
                    "",             //EndTime
                    "",           //Repeat
                    "P",         //Acess
                    Client_FID_Str,        //Security(FID)
                    FID_Client_Str,        //FID_Str
                    "M",                 //M: module V: Virtual
                    null,   //信箱
                    null,
                    null,
                    0L,         //even data
                    0L,
                    "",
                    "",
                    userName_Change,          //Device Name
                    "1",     //No results
                    LocalCommSN,        //comm_SN
                    "1",           //0 is authorize number, 1 is received number
                    "1",            //1 is authorize
                    "0",
                    "tbClientList");
        }

        //新用户來電出現紅點點
        ContentValues cv = new ContentValues();
        cv.put("Unread", "1");
        // Marks rows of this DID whose SN_Str is '00' or '0000' as unread, covering both lengths
        // of that SN text.
        Infos.singleton().W_db_Open("Update", "DID_Str= ? and (SN_Str='00' or SN_Str='0000')", new String[]{DID_Str}, MyApp.mContext, false, cv, "tbClientList");


        curser_client.close();
        /*End*/


        /*delete tbPRC_TID*/
        Cursor curser_securuty_new = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where FID_Str=? and SN_Str= ?", new String[]{FID_Client_Str, SN_Client_Str}, mContext, true, null, "");
        curser_securuty_new.moveToFirst();
        // Removes only the pending tbPRC_TID row for this DID and client SN; other pending entries
        // for the DID stay.
        String remove_Str = "Delete FROM tbPRC_TID where DID_Str= " + "'" + DID_Str + "'" + " and SN_Str= " + "'" + String_Byte.bytArrayToHex(AfterWrite_Message) + "'";
        Infos.singleton().W_db_Open("Delete", remove_Str, null, MyApp.mContext, false, null, "");
        /*End*/

        /*add new client from admin*/
        //需要先從select抓取table,再看logstatus影響數量
        Cursor cursor_Log = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbLog_" + DID_Str + " order by SN DESC limit 1", null, mContext, true, null, "");
        // Reads the highest-SN row of the per-device table tbLog_<DID>. Its column 7 carries over
        // as the new entry's LogStatus, and 0 is used when the table is empty.
        cursor_Log.moveToFirst();
        int lognum = 0;
        if (cursor_Log.getCount() > 0)
            lognum = cursor_Log.getInt(7);

        Infos.singleton().appendLog(System.currentTimeMillis(),      //UTC
                new String(AfterWrite_Result).toString(),    //Time
                12,                              //LockStatus
                curser_device.getBlob(5),     //DeviceID
                FID_Client_Str,                    //鑰匙FID
                lognum,                      //LogStatus
                "",
                "",
                "1",
                "",
                0,
                SN_Client_Str, //clientSN
                "tbLog");
        /*end*/


        /*set access table(add new client, not exist default access or not )*/
        Cursor log = Infos.singleton().W_db_Open("Run", "SELECT * from tbAccessRight where DID_Str='' and FID_Str=''", null, mContext, true, null, "");
        // When tbAccessRight has no default row (empty DID and FID), the standard access bytes are
        // written for this client; otherwise InsertAccessDB handles it.
        if (log.getCount() == 0) {
            //neglect the exception, use std_accessdata
            AccessRight.temp_AccessData = AccessRight.Std_AccessData;
            AccessRight.ByteToDBAccess(AccessRight.temp_AccessData, new byte[]{}, DID_Str, FID_Client_Str, AfterWrite_Message, "");
        } else
            AccessRight.InsertAccessDB(DID_Str, FID_Client_Str, AfterWrite_Message, mContext);
        log.close();
        /*end*/

        Infos.singleton(mContext);

        // The device cursor stays open until here because appendLog reads curser_device again.
        cursor_Log.close();
        curser_device.close();
        curser_securuty_new.close();
    }


    /**
     * Parses a received pairing record and, when its checks pass, replaces all local data for that
     * DID with fresh device, client, PRC and access rows. Byte 49 must be -1 (0xFF), else the
     * method returns null. It returns "DID" plus the raw DID bytes on success, and "Admin_Removed"
     * or "PRC_Duplicate" when the record is rejected. It also returns "PRC_Duplicate" when
     * tbSecurity is empty.
     */
    public static String PRC_TID_Transfer(byte[] recdata_Complete) throws IOException {

        byte[] prc_start = new byte[1];
        prc_start[0] = -1;

        byte[] NewClient_DID = new byte[16];
        byte[] NewClient_S1 = new byte[16];
        byte[] NewClient_Random = new byte[16];
        byte[] NewClient_TID = new byte[1];
        byte[] NewClient_DName = new byte[16];

        byte[] NewClient_DVersion = new byte[16];
        byte[] NewClient_Info = new byte[16];
        byte[] NewClient_DPrivacy = new byte[16];

        byte[] AdminRight = new byte[16];
        byte[] ClientAccessRight = new byte[16];
        // Reference value for the 16-byte sim key field; when the received field equals it, no
        // SDID keys are derived.
        byte[] SimKey = new byte[]{0x01, -1, 0x02, -1, 0x01, -1, 0x02, -1, 0x01, -1, 0x02, -1, 0x01, -1, 0x02, -1};  //防呆代碼 //如果沒有simkey就不行

        // Fixed part of the record: DID at 0..15, S1 at 16..31, random at 32..47, TID at 48,
        // marker at 49 and DName length at 50.
        if (recdata_Complete[49] == prc_start[0]) {
            for (int i = 0; i < 16; i++)
                NewClient_DID[i] = recdata_Complete[i];
            for (int i = 0; i < 16; i++)
                NewClient_S1[i] = recdata_Complete[i + 16];
            for (int i = 0; i < 16; i++)
                NewClient_Random[i] = recdata_Complete[i + 32];
            NewClient_TID[0] = recdata_Complete[48];
            // Each length byte is read as a signed value and sizes a copy into a 16-byte buffer,
            // so a value above 16 throws.
            int mac_len = recdata_Complete[50];
            for (int i = 0; i < mac_len; i++)
                NewClient_DName[i] = recdata_Complete[i + 51];
            // Every later offset shifts by the variable lengths: with mac_len 4, the DVersion
            // length sits at 55 and DVersion starts at 56.
            int info_len = recdata_Complete[51 + mac_len];
            for (int i = 0; i < info_len; i++)
                NewClient_DVersion[i] = recdata_Complete[i + 52 + mac_len];
            for (int i = 0; i < 16; i++)
                NewClient_Info[i] = recdata_Complete[i + 52 + mac_len + info_len];

            // Worked offsets for mac_len 4, info_len 3 and extra_len 2 (sum 9): extra_len at 75,
            // DPrivacy 76..77, rolling number 78..81, AdminRight 82..97, access 98..113, AdminSeq
            // 114..117, admin SN 118..133, sim key 134..149, credential 150..197.
            int extra_len = recdata_Complete[68 + info_len + mac_len];
            for (int i = 0; i < extra_len; i++)
                NewClient_DPrivacy[i] = recdata_Complete[i + 69 + info_len + mac_len];

            byte[] rollingNo = new byte[4];
            for (int i = 0; i < 4; i++)
                rollingNo[i] = recdata_Complete[i + 69 + info_len + mac_len + extra_len];
            int iRollingNo = (int) String_Byte.BytesToInt(rollingNo);

            // AdminRight starts at 70 + lengths + 3, directly after the 4-byte rolling number.
            for (int i = 0; i < 16; i++)
                AdminRight[i] = recdata_Complete[i + 70 + info_len + mac_len + extra_len + 3];
            for (int i = 0; i < 16; i++)
                ClientAccessRight[i] = recdata_Complete[i + 3 + 70 + info_len + mac_len + extra_len + 16];


            byte[] AdminSeq = new byte[4];
            for (int i = 0; i < 4; i++)
                AdminSeq[i] = recdata_Complete[i + 3 + 70 + info_len + mac_len + extra_len + 32];
            int adminseqNo = (int) String_Byte.BytesToInt(AdminSeq);


            byte[] adminSN = new byte[16];
            for (int i = 0; i < 16; i++)
                adminSN[i] = recdata_Complete[i + 3 + 70 + info_len + mac_len + extra_len + 32 + 4];
            String adminSNStr = String_Byte.bytArrayToHex(adminSN);

            byte[] simKey_tmp = new byte[16];
            for (int i = 0; i < 16; i++)
                simKey_tmp[i] = recdata_Complete[i + 3 + 70 + info_len + mac_len + extra_len + 32 + 4 + 16];

            String TIDStr = String_Byte.bytArrayToHex_Split(NewClient_TID);
            String SidStr = String_Byte.bytArrayToHex_Split(NewClient_S1);
            String RandomStr = String_Byte.bytArrayToHex_Split(NewClient_Random);
            // Writes TID, S1 and random as split hex to the P2P.txt info log before any acceptance
            // check.
            file_stream.writeText_continue("Info", "P2P.txt", "TID: " + TIDStr + "\n", true);
            file_stream.writeText_continue("Info", "P2P.txt", "S2: " + SidStr + "\n", true);
            file_stream.writeText_continue("Info", "P2P.txt", "RandonKey: " + RandomStr + "\n", true);


            //***********從API加進來***************
            byte[] new_credential = new byte[48];
            int desCloud_len = extra_len + info_len + mac_len;
            // The 48-byte credential is present only in records longer than 200 bytes. Shorter
            // records leave new_credential as zeros and skip its tbPRC_TID update later.
            if (recdata_Complete.length > 200) {
                //copy
                for (int i = 0; i < 48; i++)
                    new_credential[i] = recdata_Complete[i + 141 + desCloud_len];
            }
            //taking Finger devcie from tbSecurity
            Cursor srcSecurity = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbSecurity", null, mContext, true, null, "");
            srcSecurity.moveToFirst();

            boolean ReCreate = false, IsDelete = false;
            String FID_Str = "", DID_Str = "";
            byte[] FID = new byte[]{};
            int LocalDeleteSN = 0;
            int RID_SeqNO = 0;
            Cursor cursor_DeviceList = null;
            // Without a tbSecurity row both flags stay false, nothing is deleted or created,
            // tbNewSeqNO is not touched and the method returns "PRC_Duplicate".
            if (srcSecurity.getCount() != 0) {

                FID = srcSecurity.getBlob(1);
                FID_Str = String_Byte.bytArrayToHex(FID);
                DID_Str = String_Byte.bytArrayToHex(NewClient_DID);

                // Local delete sequence for this DID, compared with the received admin sequence
                // when the rolling numbers are equal.
                LocalDeleteSN = Infos.singleton(mContext).getDeleteSN(DID_Str);

                String mRollingNo_Str_0 = "SELECT RollingNO FROM tbPRC_TID where DID_Str=? ";
                Cursor curserRollingNO = Infos.singleton().W_db_Open("Run", mRollingNo_Str_0, new String[]{DID_Str}, mContext, true, null, "");
                curserRollingNO.moveToFirst();

                String client_list_Str = "SELECT * FROM tbClientList where DID_Str=? ";
                Cursor cursorClientList = Infos.singleton().W_db_Open("Run", client_list_Str, new String[]{DID_Str}, mContext, true, null, "");

                String deviceList_Str = "SELECT RollingNO FROM tbDeviceList where DID_Str=? ";
                cursor_DeviceList = Infos.singleton().W_db_Open("Run", deviceList_Str, new String[]{DID_Str}, mContext, true, null, "");
                cursor_DeviceList.moveToFirst();


                //update rolling number , 不管adding rejesst都需要存
                ContentValues cv = new ContentValues();
                // Stored before the accept/reject decision, so tbNewSeqNO gets the received
                // sequence even when the record is rejected.
                cv.put("SeqNO", adminseqNo);
                Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, MyApp.mContext, false, cv, "tbNewSeqNO");

                // Decision rules. With no client rows, the record is accepted unless a tbPRC_TID
                // row already exists. With client rows and a positive local rolling number, a
                // higher received number is accepted. An equal one is accepted only if adminseqNo
                // is at least LocalDeleteSN; otherwise, and for a lower one, the result is
                // "Admin_Removed". With a local value of 0 or less, a received number below the
                // stored PRC RollingNO returns "PRC_Duplicate"; anything else is accepted.
                if (cursorClientList.getCount() == 0) {
                    if (curserRollingNO.getCount() != 0) {          //even device no reset, but client already exist, reject
                        ReCreate = false;
                        IsDelete = false;
                    } else {                                                        //device not exist
                        ReCreate = true;
                        IsDelete = true;
                    }
                } else {
                    // Reads the device row's RollingNO. Client rows without a device row for the
                    // DID make this read throw.
                    int localRollingNO = cursor_DeviceList.getInt(0);
                    if (curserRollingNO.getCount() > 0)
                        RID_SeqNO = curserRollingNO.getInt(0);

                    if (localRollingNO > 0) {
                        if (iRollingNo > localRollingNO) {
                            ReCreate = true;
                            IsDelete = true;
                        } else if (iRollingNo == localRollingNO) {

                            // Example: with both rolling numbers at 3 and LocalDeleteSN at 10,
                            // adminseqNo 12 is accepted and adminseqNo 9 returns "Admin_Removed".
                            if (adminseqNo >= LocalDeleteSN) {
                                ReCreate = true;
                                IsDelete = true;
                            } else {
                                // Early returns close the four cursors themselves because they
                                // skip the close block below.
                                closeCursors(srcSecurity, cursorClientList, cursor_DeviceList, curserRollingNO);
                                return "Admin_Removed";
                            }


                        } else {
                            closeCursors(srcSecurity, cursorClientList, cursor_DeviceList, curserRollingNO);
                            return "Admin_Removed";
                        }
                    } else if (iRollingNo < RID_SeqNO) {    //Local is 1, received is 0 or less than client_cursor(001)
                        closeCursors(srcSecurity, cursorClientList, cursor_DeviceList, curserRollingNO);
                        return "PRC_Duplicate";
                    } else {
                        ReCreate = true;
                        IsDelete = true;
                    }
                }
                srcSecurity.close();
                cursorClientList.close();
                cursor_DeviceList.close();
                curserRollingNO.close();
            } else {
                srcSecurity.close();
            }

            // IsDelete and ReCreate are set to the same value in every branch above, so old rows
            // for the DID are removed right before the new ones are written.
            if (IsDelete) {
                //no need to delete security, because existed security will be replaced
                String remove_Str = "Delete FROM tbDeviceList where DID_Str= " + "'" + DID_Str + "'";
                Infos.singleton().W_db_Open("Delete", remove_Str, null, MyApp.mContext, false, null, "");

                remove_Str = "Delete FROM tbClientList where DID_Str= " + "'" + DID_Str + "'";
                Infos.singleton().W_db_Open("Delete", remove_Str, null, MyApp.mContext, false, null, "");

                remove_Str = "Delete FROM tbPRC_TID where DID_Str= " + "'" + DID_Str + "'";
                Infos.singleton().W_db_Open("Delete", remove_Str, null, MyApp.mContext, false, null, "");

                remove_Str = "Delete FROM tbAccessRight where DID_Str= " + "'" + DID_Str + "'";
                Infos.singleton().W_db_Open("Delete", remove_Str, null, MyApp.mContext, false, null, "");
            }

            if (ReCreate) {
                //device list
                String new_DName = new String(NewClient_DName).toString();
                String new_DVersion = new String(NewClient_DVersion).toString();
                String new_DPrivacy = new String(NewClient_DPrivacy).toString();
                Infos.singleton().appendDeviceList(
                        new_DName,                     //DName
                        new_DVersion,                 //DVersion
                        new_DPrivacy,                 //DPrivacy
                        MyApp.simNum,                   //SimNumber
                        NewClient_DID,              //DID
                        NewClient_TID,          //TID
                        NewClient_Random,             //Random
                        NewClient_S1,                     //S1
                        "",                 //S2
                        "P",                         //DStatus
                        "",         //SN
                        "",                 //Password
                        "",                      //ResetID   (d)
                        "",                 //ResetPassword(d)
                        "1",          //"FWStatus",
                        "",             //PairCode(TID)
                        "",                      //AdminPWD (d)
                        "",                  //Local_FirmWareVersion
                        "",                   //AlertTone
                        "",                   //Reserve
                        "",                     //AlertTime
                        "",                      //AlertMsg
                        "",                       //AlertCall
                        "",                    //AlertSMS
                        "",                      //WarningTone
                        0,                                     //Batterv
                        FID_Str,                             //FID_Str
                        "",                                 //OpenID_State0
                        "",                                  //ResetID_State0
                        "",                                  //EE_ID
                        "",                        //Ver
                        "",                             //FWSIZE
                        "",
                        "",                            //BondInformation
                        0,             //Battery_Cycle
                        GlobalVar.MimeType,     //setting GlobalVar.MimeType
                        "1",  //Device_Status
                        0,                     //English or Chinese
                        adminSNStr,                         //posChar
                        null,                        //Virtual EE
                        "",               //自動鎖，是否要上鎖
                        "",                 //自動上鎖時間
                        "1",      //自動鎖開關
                        "MAC",
                        "MAC",
                        "",                   //自動鎖怎麼設定
                        "",                 //positive MAC or num
                        0,          //port number
                        "1",
                        "tbDeviceList");

                //client list
                String userName = Infos.singleton(mContext).getUserName();
                // The client row for this phone uses the local user name, the received TID as its
                // SN, the tbSecurity FID, and adminseqNo as comm_SN.
                Infos.singleton().appendClientList(
                        NewClient_DID,  //DID
                        new_DVersion,      //DName
                        NewClient_TID,              //Number    SN
                        userName,//ClientName
                        "N",    //ClientStatus
                        "",              //MAC
                        System.currentTimeMillis(), //UTC_FirstPair
                        "",     //UTC_EXP
                        "",                //UTC_Access
                        "",             //EndTime
                        "",           //Repeat
                        "P",         //Acess
                        FID,        //Security(FID)
                        FID_Str,        //FID_Str
                        "M",                 //M: module V: Virtual
                        null,   //信箱
                        null,
                        null,
                        0L,           //even data  //UTC_time1
                        0L,           //even data  //UTC_time2
                        "",          //"CardLength"
                        "",                   //"CardType"
                        "",          //Device Name
                        "1",     //No results
                        adminseqNo,        //comm_SN
                        "1",           //0 is authorize number, 1 is received number
                        "1",            //1 is authorize
                        "0",
                        "tbClientList");

                Cursor curser_securuty_new = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? ", new String[]{DID_Str}, mContext, true, null, "");
                curser_securuty_new.moveToFirst();
                curser_securuty_new.close();

                //prc_tid list
                Infos.singleton().appendPRC_TID(
                        NewClient_DID,  //DID
                        NewClient_S1,       //S2
                        NewClient_Random,   //Random
                        NewClient_TID,      //TID
                        "C",
                        FID,                //Security
                        iRollingNo,                 //RollingNO
                        "", "tbPRC_TID");

                // After the tbPRC_TID row is appended with status "C" and the received rolling
                // number, the credential is written into that row when the record carried one.
                if (recdata_Complete.length > 200) {
                    //new_credential
                    ContentValues values2 = new ContentValues();
                    values2.put("Credential", new_credential);
                    Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, MyApp.mContext, false, values2, "tbPRC_TID");
                }


                //add simkey
                ContentValues values = new ContentValues();
                // SIM_Number is the scrambled form of a fixed digit string; it is used only when
                // SDID keys are derived.
                String SIM_Number = Scramble_Fun.Scramble_SIM("12345678901234567890");
                // A sim key field that differs from the SimKey reference triggers key derivation.
                // GetSID's result, cut to 16 bytes, goes with NewClient_S1 to CallAesDecrypt; that
                // output goes with NewClient_Random to CallAesEncrypt. 16 bytes of the result are
                // stored in both tbDeviceList and tbPRC_TID. An equal field only sets SimKeyFlag.
                if (!Arrays.equals(SimKey, simKey_tmp)) {
                    byte[] SID = null;
                    try {
                        SID = Arrays.copyOf(Call_SSL.GetSID(SIM_Number, NewClient_Random), 16);
                    } catch (Exception ex) {
                        new LogException(ex);
                        // A GetSID failure aborts the transfer as an IOException after the device,
                        // client and PRC rows have already been written.
                        throw new IOException(ex);
                    }
                    byte[] SDID_FID_Key = Arrays.copyOf(NDKactivity.CallAesEncrypt(NDKactivity.CallAesDecrypt(SID, NewClient_S1), NewClient_Random), 16);

                    //update device's simNumber and simkey
                    values.put("SDID_FID_Key", SDID_FID_Key);
                    values.put("SimKeyFlag", "1");
                    Infos.singleton().W_db_Open("Update", "FID_Str=? and DID_Str= ?", new String[]{FID_Str, DID_Str}, MyApp.mContext, false, values, "tbDeviceList");

                    //update PRC's simNumber and simkey
                    values.clear();
                    values.put("SDID_TID_Key", SDID_FID_Key);
                    Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, MyApp.mContext, false, values, "tbPRC_TID");
                } else {

                    values.put("SimKeyFlag", "1");
                    //update device's simNumber and simkey
                    Infos.singleton().W_db_Open("Update", "FID_Str=? and DID_Str= ?", new String[]{FID_Str, DID_Str}, MyApp.mContext, false, values, "tbDeviceList");
                }


                //check access setting & default access data
                String remove_Str = "Delete from tbAccessRight where DID_Str='" + DID_Str + "'";
                // Access rights for the DID are cleared again and rebuilt from the received client
                // and admin right blocks, keyed by GlobalVar.FID_Get_Str and the received TID.
                Infos.singleton().W_db_Open("Delete", remove_Str, null, MyApp.mContext, false, null, "");
                AccessRight.ByteToDBAccess(ClientAccessRight, AdminRight, DID_Str, GlobalVar.FID_Get_Str, NewClient_TID, "");

                // The DID bytes follow the "DID" prefix decoded as text, not converted to hex.
                return "DID" + new String(NewClient_DID).toString();
            }


            //*****************End*************************
            return "PRC_Duplicate";

        } else
            return null;

    }

    /**
     * Closes each cursor in argument order; used by the early returns in PRC_TID_Transfer.
     */
    private static void closeCursors(Cursor... cursors) {
        for (Cursor cursor : cursors)
            cursor.close();
    }

    /**
     * Builds the client's stat5: "stat5" followed by the first 13 bytes of Client_Response in a
     * fixed 18-byte message. A shorter response throws, and extra bytes are dropped.
     */
    public static byte[] ClientSendFinal(byte[] Client_Response) throws Exception {
        String statis = "stat5";
        byte[] statis_byte = statis.getBytes();

        byte[] stat5_byte = new byte[18];
        for (int i = 0; i < stat5_byte.length; i++) {
            if (i < 5) {
                stat5_byte[i] = statis_byte[i];
            } else {
                stat5_byte[i] = Client_Response[i - 5];
            }
        }

        return stat5_byte;
    }
}
