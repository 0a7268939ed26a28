/*
 * Builds and reads the byte frames of a lock authentication exchange, using rows from the local
 * device, client and login tables. Auth_Out chooses which device rows to send and which command
 * byte to use, then hands off to SendAuth_Request. SendAuth_Request lays out a request frame
 * around a fresh random challenge and timestamp, which it keeps in static fields. AuthRespose
 * pulls the device identifier or the decoded response out of a reply, and AuthFinishCode builds
 * the closing command. AuthFinish_Parsing turns the lock's answer into a status string in
 * GlobalVar.ErrorStatus and updates or deletes rows; AuthAbort sends the abort command over the
 * card held in GlobalVar.
 */
package com.melrato.quaretor.data_handle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.nfc.tech.IsoDep;
import android.os.Message;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.adjustProtocol.adjust_protocol;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.Call_SSL;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

import nfc.api.API_DB_Check_Write;
import nfc.api.API_General_Fun;
import nfc.api.GlobalVar;
import nfc.api.IsoDep_Access;
import nfc.api.IsoDep_Interface;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.api.notification.NotificationMM;
import nfc.ndk.fun.NDKactivity;

public class Auth_data {
    /**
     * Sixteen random bytes, refilled on every SendAuth_Request call, so any reader sees only the
     * challenge of the latest request.
     */
    public static byte[] Auth_Challenge2 = new byte[16];
    /**
     * Four-byte Unix time in seconds, replaced by a new array on every request and copied into the
     * frame at offset 32.
     */
    public static byte[] auth_time = new byte[4];
    /**
     * Set to true by the id path and the full-list path of Auth_Out, but left untouched when a DID
     * list is given, so that path keeps whatever value an earlier call left; only a false value
     * routes to the ManyDID helpers.
     */
    public static boolean FirstTime;

    /**
     * Three ways to pick devices: by the first 11 characters of id (non-NFC), by the first
     * device-table row while counting them all (no DID list), or by a DID list matched as hex.
     * Both the count and FirstTime then select the command byte.
     */
    public static byte[] Auth_Out(IsoDep myCard, boolean isSHA256, byte[] did_list_str, String id, Context context, boolean isNFC) throws Exception {
        byte[] result;
        int rowCount;
        Cursor cursor;
        if (!isNFC && id != null && !id.equals("")) {
            // Throws StringIndexOutOfBoundsException if id is shorter than 11 characters.
            String MID = id.substring(0, 11);

            String select = "SELECT * FROM tbDeviceList where MACID= ?";
            cursor = Infos.singleton().W_db_Open("Run", select, new String[]{MID}, context, true, null, "");
            FirstTime = true;
            // rowCount stays 0 here, so the single-device command is chosen even if several rows
            // share the MACID; SendAuth_Request counts the cursor rows itself for the frame
            // layout.
            rowCount = 0;
        } else {
            if (did_list_str == null) {
                FirstTime = true;
                String select = "SELECT * FROM tbDeviceList ";
                // The total is counted separately because the command byte depends on it, while
                // the cursor below holds at most one row. With 3 stored devices, rowCount is 3 and
                // the "many" command is sent with a one-row cursor.
                Cursor countCursor = Infos.singleton().W_db_Open("Run", select, null, context, true, null, "");
                rowCount = countCursor.getCount();
                countCursor.close();
                select = "SELECT * FROM tbDeviceList limit 0, 1";
                cursor = Infos.singleton().W_db_Open("Run", select, null, context, true, null, "");
            } else {
                // Hex form of the given bytes is compared against the DID_Str column, so the list
                // must hold exactly one stored DID's bytes to match.
                String did_list = String_Byte.bytArrayToHex(did_list_str);
                String select = "SELECT * FROM tbDeviceList where DID_Str= ?";
                cursor = Infos.singleton().W_db_Open("Run", select, new String[]{did_list}, context, true, null, "");
                rowCount = 0;
            }
            // Both non-id paths force the NFC form, so the newer frame gets the MIME-type wrapper.
            isNFC = true;
        }

        // Command table: SHA256 uses 0x09 for many devices and 0x08 for one; otherwise 0x07 and
        // 0x01. When FirstTime is false, the raw DID list goes to the ManyDID helpers and the
        // cursor is used only to be closed.
        if (isSHA256) {
            if (FirstTime && rowCount > 1)
                result = SendAuth_Request(cursor, true, new byte[]{0x09}, context, isNFC);
            else if (FirstTime)
                result = SendAuth_Request(cursor, false, new byte[]{0x08}, context, isNFC);
            else
                result = IsoDep_Interface.SendAuth_Request_ManyDID(did_list_str, context);
        } else {
            if (FirstTime && rowCount > 1)
                result = SendAuth_Request(cursor, true, new byte[]{0x07}, context, isNFC);
            else if (FirstTime)
                result = SendAuth_Request(cursor, false, new byte[]{0x01}, context, isNFC);
            else
                result = IsoDep_Interface.SendAuth_Request_ManyDID_08(did_list_str, context);
        }
        cursor.close();
        return result;
    }


    /**
     * Chooses the older or newer frame layout, fills it from the cursor rows and stored login
     * data, and returns the payload with its header added by IsoDep_Access.NDEF_data. Both layouts
     * reuse the shared challenge and time fields.
     */
    public static byte[] SendAuth_Request(Cursor cursor, boolean isFirst, byte[] DeviceCmd, Context context, boolean isNFC) throws Exception {
        // The initial value is overwritten by each row's DID; after the loop it holds the last
        // row's DID, or this value if the cursor is empty.
        byte[] did = new byte[]{(byte) 0xFF, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        int rowCount = cursor.getCount();
        String LoginHash = Infos.singleton().getLogin_Hash("LoginSimpleHash");
        // Integer.parseInt throws NumberFormatException if the stored login number or time is not
        // a plain decimal string.
        int LoginNO = Integer.parseInt(Infos.singleton().getLogin_Hash("LoginNO"));
        int Login_TimeStamp = Integer.parseInt(Infos.singleton().getLogin_Hash("LoginTime"));
        boolean is08Ver;
        byte[] result;

        // Frame: FID(16) + challenge(16) + time(4) [+ login no(4) + login time(4) + login hash(32) + count(1)] + per-DID entries
        int FHLenth;
        // Older layout when the protocol is below 8 or no account login hash is stored. Sizes:
        // with 2 rows, the older layout is 36 + 34 = 70 bytes and the newer is 77 + 36 = 113
        // bytes.
        if (GlobalVar.DeviceProtocol < 8 || LoginHash.equals("")) {
            FHLenth = 16 + 16 + 4 + 17 * rowCount;
            is08Ver = false;
        } else {
            FHLenth = 16 + 16 + 4 + 4 + 4 + 32 + 1 + 18 * rowCount;
            is08Ver = true;
        }

        auth_time = String_Byte.IntToBytes((int) (System.currentTimeMillis() / 1000));
        byte[] it = new byte[FHLenth];

        SecureRandom random = new SecureRandom();
        random.nextBytes(Auth_Challenge2);

        if (!is08Ver) {
            // The stored FID hex must decode to at least 16 bytes, or the copy throws.
            byte[] tmpFID = String_Byte.HextoByteArray(Infos.singleton(context).getFid());
            for (int i = 0; i < 16; i++)
                it[i] = tmpFID[i];

            for (int i = 0; i < 16; i++)
                it[i + 16] = Auth_Challenge2[i];

            for (int i = 0; i < 4; i++)
                it[i + 32] = auth_time[i];

            // Older layout entries are 17 bytes each, starting at 36: the 16-byte DID, then one
            // permission byte, the second byte when the blob has two. For example, row 1 starts at
            // offset 53.
            cursor.moveToFirst();
            for (int j = 0; j < rowCount; j++)
            {
                did = cursor.getBlob(5);
                byte[] PermitBynary = cursor.getBlob(6);

                for (int i = 0; i < 16; i++)
                    it[j * 17 + 36 + i] = did[i];

                if (PermitBynary.length == 2)
                    it[j * 17 + 36 + 16] = PermitBynary[1];
                else
                    it[j * 17 + 36 + 16] = PermitBynary[0];
                cursor.moveToNext();
            }

            boolean ListHasThisDID;
            Cursor clientlistCursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList", null, context, true, null, "");

            clientlistCursor.moveToFirst();
            for (int j = 0; j < clientlistCursor.getCount(); j++)
            {
                ListHasThisDID = Arrays.equals(did, clientlistCursor.getBlob(1));
                if (ListHasThisDID == true) {
                    j = clientlistCursor.getCount();
                }
                clientlistCursor.moveToNext();
            }
            // BigInteger.toByteArray is minimal two's complement, so lengths from 128 to 32767
            // give two bytes with the low byte at index 1. For example, 140 gives {0x00, 0x8C};
            // only the low 8 bits are sent.
            int APDULenth = 16 + 16 + 4 + 17 * rowCount;
            byte[] APDULenth_Temp;
            BigInteger bi = BigInteger.valueOf(APDULenth);
            APDULenth_Temp = bi.toByteArray();
            byte[] PreCode_tItemp;
            // Header: 0x80, the second protocol version byte, 0x02, the command byte, then the
            // one-byte length.
            if (APDULenth > 127)
                PreCode_tItemp = new byte[]{(byte) 0x80, GlobalVar.Protocol_Version[1], 0x02, DeviceCmd[0], APDULenth_Temp[1]};
            else
                PreCode_tItemp = new byte[]{(byte) 0x80, GlobalVar.Protocol_Version[1], 0x02, DeviceCmd[0], APDULenth_Temp[0]};

            result = IsoDep_Access.NDEF_data(PreCode_tItemp, it);

            cursor.close();
            clientlistCursor.close();
            return result;
        } else {
            // Newer layout: FID 0–15, challenge 16–31, time 32–35, login number 36–39, login time
            // 40–43, login hash 44–75, row count 76, then 18-byte entries from 77.
            Infos infos = Infos.singleton(context);
            byte[] LNO = String_Byte.IntToBytes(LoginNO);
            byte[] LTS = String_Byte.IntToBytes(Login_TimeStamp);
            byte[] tmpFID = String_Byte.HextoByteArray(infos.getFid());
            for (int i = 0; i < 16; i++)
                it[i] = tmpFID[i];

            for (int i = 0; i < 16; i++)
                it[i + 16] = Auth_Challenge2[i];

            for (int i = 0; i < 4; i++)
                it[i + 32] = auth_time[i];

            for (int i = 0; i < 4; i++)
                it[i + 32 + 4] = LNO[i];

            for (int i = 0; i < 4; i++)
                it[i + 36 + 4] = LTS[i];

            // The cast keeps only the low 8 bits, so 256 rows would be written as 0.
            it[76] = (byte) rowCount;


            cursor.moveToFirst();
            for (int j = 0; j < rowCount; j++)
            {
                byte[] LoginHashKey;
                did = cursor.getBlob(5);
                byte[] PermitBynary = cursor.getBlob(6);
                // A one-byte permission is widened to two bytes with a leading zero, so every
                // entry has two permission bytes.
                if (PermitBynary.length == 1)
                    PermitBynary = new byte[]{(byte) 0x00, PermitBynary[0]};

                String DID = String_Byte.bytArrayToHex(did);
                String LOGINHASH = Infos.singleton().getDID_LoginHash(DID);
                Infos.singleton().IsCliam(DID);

                // Per-lock login hash takes precedence over the account-wide one
                if (LOGINHASH == null || LOGINHASH.equals(""))
                    LoginHashKey = String_Byte.HextoByteArray(LoginHash);
                else LoginHashKey = String_Byte.HextoByteArray(LOGINHASH);
                // The hash region 44–75 is written again on each row, so with several rows the
                // last row's key is what remains in the frame.
                for (int i = 0; i < 32; i++)
                    it[i + 32 + 4 + 8] = LoginHashKey[i];

                // Entry j starts at 77 + 18j: the DID in 16 bytes, then the permission bytes at
                // entry offsets 16 and 17 (77 + 17 equals 78 + 16).
                for (int i = 0; i < 16; i++)
                    it[j * 18 + 77 + i] = did[i];

                it[j * 18 + 77 + 16] = PermitBynary[0];
                it[j * 18 + 78 + 16] = PermitBynary[1];

                byte[] Key = Infos.singleton().getDID_FID_Key(DID);

                // The challenge is AES-encrypted with the per-DID key through the native call and
                // placed at 16–31, replacing the plain copy; Auth_Challenge2 itself keeps the
                // plain value. With several rows, the last row's encryption remains in the frame.
                byte[] Aes_Auth_Challenge2 = NDKactivity.CallAesEncrypt(Auth_Challenge2, Key);
                for (int i = 0; i < 16; i++)
                    it[i + 16] = Aes_Auth_Challenge2[i];

                String aaa = String_Byte.bytArrayToHex(Aes_Auth_Challenge2);
                String bbb = String_Byte.bytArrayToHex(Auth_Challenge2);
                // Appends the hex of both challenge forms to Auth.txt under "Info" for each row.
                file_stream.writeText_continue("Info", "Auth.txt", "Aes_Auth_Challenge2_S: " + aaa + "\n", true);
                file_stream.writeText_continue("Info", "Auth.txt", "Auth_Challenge2_S: " + bbb + "\n", true);
                cursor.moveToNext();
            }


            boolean ListHasThisDID;
            Cursor clientlistCursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList", null, context, true, null, "");

            clientlistCursor.moveToFirst();
            for (int j = 0; j < clientlistCursor.getCount(); j++)
            {
                ListHasThisDID = Arrays.equals(did, clientlistCursor.getBlob(1));
                if (ListHasThisDID == true) {
                    j = clientlistCursor.getCount();
                }
                clientlistCursor.moveToNext();
            }
            int APDULenth = 16 + 16 + 4 + 4 + 4 + 32 + 1 + 18 * rowCount;
            byte[] APDULenth_Temp;
            BigInteger bi = BigInteger.valueOf(APDULenth);
            APDULenth_Temp = bi.toByteArray();

            // NFC form: an inner 3-byte header (0x02, command, length + 3) is added, then the
            // MIME-type precode for that length. For example, 1 row gives 95 + 3 = 98, so index 0
            // is used; 3 rows give 134, so index 1 is used.
            if (isNFC) {
                int APDULenth1 = APDULenth + 3;
                byte[] PreCode_t = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, APDULenth1);
                byte[] APDULenth_Temp1;
                BigInteger bi1 = BigInteger.valueOf(APDULenth1);
                APDULenth_Temp1 = bi1.toByteArray();

                byte[] PreCode_tItemp, it1;

                if (APDULenth1 > 127)
                    PreCode_tItemp = new byte[]{0x02, DeviceCmd[0], APDULenth_Temp1[1]};
                else
                    PreCode_tItemp = new byte[]{0x02, DeviceCmd[0], APDULenth_Temp1[0]};
                it1 = IsoDep_Access.NDEF_data(PreCode_tItemp, it);
                result = IsoDep_Access.NDEF_data(PreCode_t, it1);
            } else {
                // The non-NFC form uses the same 5-byte header as the older layout, with the
                // 8-version payload length.
                byte[] PreCode_tItemp;
                if (APDULenth > 127)
                    PreCode_tItemp = new byte[]{(byte) 0x80, GlobalVar.Protocol_Version[1], 0x02, DeviceCmd[0], APDULenth_Temp[1]};
                else
                    PreCode_tItemp = new byte[]{(byte) 0x80, GlobalVar.Protocol_Version[1], 0x02, DeviceCmd[0], APDULenth_Temp[0]};
                result = IsoDep_Access.NDEF_data(PreCode_tItemp, it);
            }
            cursor.close();
            clientlistCursor.close();
            return result;
        }
    }

    /**
     * Reads a reply whose fields sit at fixed offsets: DID 6–21, random 22–37, sid 38–53, two keys
     * at 54–69 and 70–85, permission at 86. It returns the first 16 decoded bytes when DID is
     * "Response", otherwise the parsed DID; a null DID argument throws at the end.
     */
    public static byte[] AuthRespose(byte[] b, String DID, boolean isCursor, Context context) throws Exception {
        byte[] DID_parse = new byte[16], RandomNum = new byte[16],
                sid = new byte[16], Des_Key = new byte[16], AES_Key = new byte[16], sidKey = new byte[16],
                Auth_Data = new byte[16], Aes_Auth_Challenge = new byte[16];
        int PermitProfi = 0;

        // A reply shorter than 87 bytes throws here; the exception is only logged, so the fields
        // read so far stay and the rest stay zero.
        try {
            for (int i = 0; i < 16; i++) {
                DID_parse[i] = b[6 + i];
            }
            for (int i = 0; i < 16; i++) {
                RandomNum[i] = b[22 + i];
            }

            for (int i = 0; i < 16; i++) {
                sid[i] = b[38 + i];
            }
            for (int i = 0; i < 16; i++) {
                Des_Key[i] = b[54 + i];
            }
            for (int i = 0; i < 16; i++) {
                AES_Key[i] = b[70 + i];
            }
            PermitProfi = b[86];
        } catch (Exception f) {
            new LogException(f);
        }

        try {

            for (int i = 0; i < 16; i++) {
                DID_parse[i] = b[6 + i];
            }

            String DID_Str1 = String_Byte.bytArrayToHex(DID_parse);
            Cursor contactCursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where " + "DID_Str=?", new String[]{DID_Str1}, context, true, null, "");

            // When the DID is stored, the session key comes from Call_SSL.GetSID with MyApp.simNum
            // and the stored blob, cut or zero-padded to 16 bytes. The stored challenge comes from
            // blob 8.
            contactCursor.moveToFirst();
            if (contactCursor.getCount() > 0) {
                byte[] getSimaKEY = contactCursor.getBlob(7);
                sidKey = Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, getSimaKEY), 16);
                Aes_Auth_Challenge = contactCursor.getBlob(8);
            }
            // With isCursor, the raw stored blob replaces the derived key. If no row matched,
            // getBlob throws, the catch logs it, and a "Response" call returns 16 zero bytes.
            if (isCursor) {
                sidKey = contactCursor.getBlob(7);
                Aes_Auth_Challenge = contactCursor.getBlob(8);
            }


            // The native call receives the whole reply, the key, the stored challenge and the
            // MIME-type bytes; only its first 16 bytes are kept.
            byte[] AuthResponseTemp = NDKactivity.bleCallAuthResponse(b, sidKey, Aes_Auth_Challenge, GlobalVar.MimeType.getBytes());
            for (int i = 0; i < 16; i++)
                Auth_Data[i] = AuthResponseTemp[i];

            contactCursor.close();
            file_stream.writeText_continue("Info", "Input.txt", ", Response: W_db close" + "\n", true);
        } catch (Exception e) {
            new LogException(e);
        }

        if (DID.equals("Response")) return Auth_Data;
        else return DID_parse;
    }

    /**
     * Returns null when code is null. Otherwise it builds 16 key bytes, then the code byte, then
     * either a 16-byte name block or a single delay byte, and frames it with command 0x02.
     */
    public static byte[] AuthFinishCode(byte[] code, byte[] AES_Key, String DeviceName, byte[] sour_did, int DevType, Context context) throws Exception {
        if (code == null) {

            return null;
        }

        String destinationStr = String_Byte.bytArrayToHex(sour_did);
        try {
            ParamConvert pc = new ParamConvert(MyApp.mContext);
            int indexByDID = pc.getIndexByDID(destinationStr);

            byte[] is_Temp_LockDelayMax = null;
            String TempLockDelay;
            // Auto-unlock with GPS and a positive maximum delay for a known DID switches to the
            // delay form and overwrites the caller's code[0] with 0x02.
            if (GlobalVar.RunGPS && GlobalVar.ble_Comm.equals("AutoUnlock") && indexByDID > -1 && MyApp.getParam.temp_locking_delay_max.get(indexByDID) > 0) {
                code[0] = 0x02;
                int GetTempDelay = Infos.singleton().GetTempDelay_Value(destinationStr);
                int AdminDelay = MyApp.getParam.temp_locking_delay_default.get(indexByDID);
                // A nonzero per-lock delay wins over the admin default. It is sent in 5-second
                // units: 30 seconds becomes 6, and values above 1275 seconds overflow the byte.
                int uD05De1ay = GetTempDelay == 0 ? AdminDelay : GetTempDelay;
                // Delay is sent in units of 5 seconds
                is_Temp_LockDelayMax = new byte[]{((byte) (uD05De1ay / 5))};
                TempLockDelay = "";
            } else
                TempLockDelay = DeviceName;

            // The name is cut or zero-padded to 16 bytes in the default charset; in the delay form
            // this is 16 zeros that are never copied.
            byte[] TempLockDelayAry = Arrays.copyOf(TempLockDelay.getBytes(), 16);

            byte tmpinternal[];
            int tmpCount;
            // Name form: 18 + 16 = 34 bytes, with byte 17 = 16 and the name at 18–33. Delay form:
            // 18 + 1 − 1 = 18 bytes, with the delay at byte 17.
            if (is_Temp_LockDelayMax == null)
                tmpCount = 18 + TempLockDelayAry.length;
            else
                tmpCount = 18 + is_Temp_LockDelayMax.length - 1;

            byte[] APDU = new byte[tmpCount];
            for (int i = 0; i < 16; i++)
                APDU[i] = AES_Key[i];

            APDU[16] = code[0];
            if (!TempLockDelay.equals("")) {

                BigInteger tmp2 = BigInteger.valueOf(TempLockDelayAry.length);
                byte[] tmpTotalDeCount;
                tmpTotalDeCount = tmp2.toByteArray();
                APDU[17] = tmpTotalDeCount[0];

                for (int i = 0; i < TempLockDelayAry.length; i++)
                    APDU[i + 18] = TempLockDelayAry[i];
            }

            if (is_Temp_LockDelayMax != null) {
                APDU[17] = is_Temp_LockDelayMax[0];
            }


            byte[] tmpTotal;
            BigInteger bi = BigInteger.valueOf(tmpCount);
            tmpTotal = bi.toByteArray();
            // Both possible sizes, 34 and 18, are at most 127, so index 0 of toByteArray is the
            // full length.
            byte precode[] = new byte[]{(byte) 0x80, GlobalVar.Protocol_Version[1], 0X02, 0x02, tmpTotal[0]};

            tmpinternal = IsoDep_Access.NDEF_data(precode, APDU);


            // Clears the pending lock action once the frame is built.
            GlobalVar.ActionCode_lock = null;

            return tmpinternal;
        } catch (Exception e) {
            new LogException(e);
            return null;
        }
    }


    /**
     * Optionally deletes the client record for DID, then sends command 0x02 0x05 in two exchanges
     * on GlobalVar.myCard and closes it. The returned status is read from GlobalVar, which this
     * method itself does not set.
     */
    public static String AuthAbort(boolean need_AuthAbort, byte[] DID, int AuthAbort_Reason, Context context) throws Exception {
        try {
            if (need_AuthAbort) API_General_Fun.DeleteClientLock(DID, false, AuthAbort_Reason, context, false);

            byte TransCMD[] = new byte[]{0x02, 0x05};
            TransCMD = IsoDep_Interface.NoData_Combine(TransCMD);
            byte[] TransMsg = IsoDep_Access.Wrap_NDEF(TransCMD);
            byte[] sta = new byte[]{(byte) 0x90, 0x00};

            // The first exchange's reply is not checked; only the second is compared against 90
            // 00, the ISO 7816 success status word.
            IsoDep_Access.TransceiveTag(GlobalVar.myCard, TransMsg, "AuthAbort_Write", "write");

            byte[] TransMsg2 = IsoDep_Access.Wrap_NDEF_2nd(TransCMD);

            byte[] response2 = IsoDep_Access.TransceiveTag(GlobalVar.myCard, TransMsg2, "AuthAbort_Write", "");
            if (Arrays.equals(response2, sta))
                MyApp.NowState = "";
            // Reached only if both exchanges succeed; an exception goes to the catch without
            // closing the card.
            GlobalVar.myCard.close();

            return GlobalVar.ErrorStatus;

        } catch (Exception e) {
            new LogException(e);
            return GlobalVar.ErrorStatus;
        }
    }


    /**
     * Splits reply byte 2 into a command (low 6 bits) and battery (high 2 bits), records status in
     * GlobalVar.ErrorStatus, and updates or deletes local rows by DID. For example, 0x88 gives
     * command 0x08 and battery 0x80, which maps to "2".
     */
    public static String AuthFinish_Parsing(byte[] result_08, byte[] code, String destinationStr, Context context) {
        byte[] Code_Stop_IPA = new byte[]{(byte) 0x01};
        byte[] Code_Unlock = new byte[]{(byte) 0x00};
        byte[] Code_Remove_GIN = new byte[]{(byte) 0x03};
        byte[] Code_ChangeNM = new byte[]{(byte) 0x05};

        // Low 6 bits: device command, high 2 bits: battery level
        byte DevicCMD = (byte) (result_08[2] & 0x3F);
        int batteryLevel;

        byte battery = result_08[2];
        byte BLEbattery = (byte) (battery & 0xC0);
        byte[] battery111__ = new byte[]{0x00, 0x00, 0x00, BLEbattery};
        // The masked bits read as 0, 64, 128 or 192 map to levels 4 down to 1; any other value
        // leaves "0", the same mapping as ParseBatt.
        batteryLevel = (int) String_Byte.BytesToInt(battery111__);
        String BatteryLevel4 = "0";
        BatteryLevel4 = batteryLevel == 0 ? "4" : BatteryLevel4;
        BatteryLevel4 = batteryLevel == 64 ? "3" : BatteryLevel4;
        BatteryLevel4 = batteryLevel == 128 ? "2" : BatteryLevel4;
        BatteryLevel4 = batteryLevel == 192 ? "1" : BatteryLevel4;

        byte[] BLEmsg = adjust_protocol.NFCtoBLE(result_08);
        Infos.singleton().getClientSuspend(destinationStr, Infos.singleton().getFid());
        ContentValues args1;
        // When the status is already "Delete_Client", all handling is skipped except the final
        // report call.
        if (!GlobalVar.ErrorStatus.equals("Delete_Client")) {
            // Command 0 hides the lock and clears Admin_Client in tbPRC_TID. Then, unless the
            // status is Bypass, DND_Mode or Channel_Mode, the requested code byte picks the
            // success status; an unknown code leaves the status unchanged.
            if (DevicCMD == 0x00) {

                args1 = new ContentValues();
                args1.put("HideLock", "1");
                Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{destinationStr}, context,
                        false, args1, "tbDeviceList");

                args1 = new ContentValues();
                args1.put("Admin_Client", "");
                Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{destinationStr}, context,
                        false, args1, "tbPRC_TID");

                if (GlobalVar.ErrorStatus.equals("Bypass") || GlobalVar.ErrorStatus.equals("DND_Mode") || GlobalVar.ErrorStatus.equals("Channel_Mode")) {
                } else if (code[0] == Code_Stop_IPA[0])
                    GlobalVar.ErrorStatus = "StatIPA_OK";
                else if (code[0] == Code_Unlock[0])
                    GlobalVar.ErrorStatus = "Unlock_OK";
                else if (code[0] == Code_Remove_GIN[0])
                    GlobalVar.ErrorStatus = "RemoveGIN_OK";
                else if (code[0] == Code_ChangeNM[0])
                    GlobalVar.ErrorStatus = "ChangeNM_OK";

                // A successful name change resets the UR_NM_Sync mark to "0" so it is not synced
                // again, and clears NowState.
                if (GlobalVar.ErrorStatus.equals("ChangeNM_OK")) {
                    API_DB_Check_Write.SetDB_Mark("tbDeviceList", "UR_NM_Sync", "0", destinationStr, context);
                    MyApp.NowState = "";
                }
            } else {

                // A denial reports with the "TempDenial" flag and returns early, so it skips the
                // final report call.
                if (DevicCMD == 0x06) {
                    GlobalVar.ErrorStatus = "NoPermission";
                    API_General_Fun.GetAdminLockNM(BLEmsg, destinationStr, context, true, true, BatteryLevel4, "TempDenial");
                    return GlobalVar.ErrorStatus;
                }

                if (DevicCMD == 0x08)
                    GlobalVar.ErrorStatus = "Unlock_OK";
                else if (DevicCMD == 0x09) {
                    GlobalVar.ErrorStatus = "Unlock_OK";
                    // Command 0x09 also posts message 99 to the shared MyHandler, in addition to
                    // setting the unlock status.
                    Message msg = new Message();
                    msg.what = 99;
                    QuaretorMain_1.mMsg = MyHandler.getInstance();
                    QuaretorMain_1.mMsg.sendMessage(msg);

                }

                // Lock reports this client as removed: drop all local records for the lock
                if ((BLEmsg[4 + GlobalVar.MimeType.length()] == 0x02 && BLEmsg[4 + GlobalVar.MimeType.length() + 1] == 0x02) && (DevicCMD == 0x01)) {
                    // The two flag bytes are read just past the 4-byte prefix plus the MIME-type
                    // length in the BLE-form message; this case applies only together with command
                    // 0x01.
                    GlobalVar.ErrorStatus = "Delete_Client";
                    String lockName = Infos.singleton(context).getLockNameByDID(destinationStr);
                    NotificationMM.NotificationShow("Denounce", destinationStr, lockName, "", context);
                    String name = "Auth-RealStatus== 0x01, " + "DID_Str: " + destinationStr + ", ";
                    String date = MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n";
                    String message = name + date;
                    file_stream.writeText_continue("Info1", "Response_delete.txt", message, true);
                    // The DID_Str rows are deleted from the client, device, PRC_TID and
                    // access-right tables in turn, then an abort is sent with reason −1.
                    String sql = "Delete from tbClientList" + " where DID_Str='" + destinationStr + "'";
                    Infos.singleton().W_db_Open("Delete", sql, null, context, false, null, "");
                    sql = "Delete from tbDeviceList" + " where DID_Str='" + destinationStr + "'";
                    Infos.singleton().W_db_Open("Delete", sql, null, context, false, null, "");
                    sql = "Delete from tbPRC_TID" + " where DID_Str='" + destinationStr + "'";
                    Infos.singleton().W_db_Open("Delete", sql, null, context, false, null, "");
                    sql = "Delete from tbAccessRight" + " where DID_Str='" + destinationStr + "'";
                    Infos.singleton().W_db_Open("Delete", sql, null, context, false, null, "");
                    byte[] stmp = String_Byte.HextoByteArray(destinationStr);
                    try {
                        AuthAbort(true, stmp, -1, context);
                    } catch (Exception e) {
                        new LogException(e);
                    }
                }
            }
        }
        // Every path except the denial ends here, passing the BLE-form message and the battery
        // level on.
        API_General_Fun.GetAdminLockNM(BLEmsg, destinationStr, context, false, true, BatteryLevel4, "");
        return GlobalVar.ErrorStatus;
    }


    /**
     * Maps the top two bits of B1 to a level string: 0x00 gives "4", 0x40 "3", 0x80 "2", 0xC0 "1".
     * For example, 0x7F masks to 0x40 and returns "3".
     */
    public static String ParseBatt(byte B1) {
        byte battery = B1;
        byte BLEbattery = (byte) (battery & 0xC0);
        byte[] battery111__ = new byte[]{0x00, 0x00, 0x00, BLEbattery};

        int batteryLevel = (int) String_Byte.BytesToInt(battery111__);
        String BatteryLevel4 = batteryLevel == 0 ? "4" : "0";
        BatteryLevel4 = batteryLevel == 64 ? "3" : BatteryLevel4;
        BatteryLevel4 = batteryLevel == 128 ? "2" : BatteryLevel4;
        BatteryLevel4 = batteryLevel == 192 ? "1" : BatteryLevel4;

        return BatteryLevel4;
    }

}
