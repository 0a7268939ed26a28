package nfc.ndk.fun;

import android.app.Activity;
import android.os.Bundle;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.SHA_HMAC;
import nfc.api.GlobalVar;
import nfc.api.MimeTypeWrape;

/**
 * The app's side of the lock protocol and its crypto helpers, in Java. The activity adds nothing
 * to onCreate.
 *
 * A lock reply read over NFC is the NDEF message: 0xD2, type length, payload length, the MIME
 * type, a status byte and 3 command bytes, then the data. The data so starts at MIME length + 7,
 * the index the callers write as 18 + GlobalVar.OffSet. A BLE frame has its data at 6.
 *
 * Pairing and IPA replies are bound to the request by a session key, the first 16 bytes of
 * HMAC-SHA256 keyed with App_Key over the app's OriginalCode, the 4-byte time it sent and the
 * flag byte. The lock sends the DID_FID key AES-encrypted under that key, and a check value,
 * the first 16 bytes of HMAC-SHA256 keyed with the session key over the fields it covers.
 */
public class NDKactivity extends Activity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
    }

    public static byte[] CombineCode(byte[] bytCmd, byte[] bytData) {
        return concat(bytCmd, bytData);
    }

    /** UPDATE BINARY of the NDEF message at offset 0 with NLEN 0, as IsoDep_Access.Wrap_NDEF. */
    public static byte[] byteWrapNDEF(byte[] bytData) {
        return concat(new byte[]{0x00, (byte) 0xD6, 0x00, 0x00, (byte) (bytData.length + 2), 0x00, 0x00}, bytData);
    }

    /** UPDATE BINARY of NLEN, as IsoDep_Access.Wrap_NDEF_2nd. */
    public static byte[] byteWrapNDEF2nd(byte[] bytData) {
        return new byte[]{0x00, (byte) 0xD6, 0x00, 0x00, 0x02, 0x00, (byte) bytData.length};
    }

    /** A MIME record holding only the command bytes (bytData is the MIME type). */
    public static byte[] NoDataCombine(byte[] bytCmd, byte[] bytData) {
        return concat(MimeTypeWrape.MimeTypePrecode(new String(bytData), bytCmd.length), bytCmd);
    }
    
    
    /**
     * AES-128 ECB. Callers pass (data, key) to encrypt, padded to whole blocks, and (key, data)
     * to decrypt. A key or data the cipher refuses gives an empty array.
     */
    public static byte[] CallAesEncrypt(byte[] bytData, byte[] bytKey) {
        try {
            return AESencrypt.AES_encrypt(bytData, bytKey);
        } catch (Exception e) {
            return new byte[0];
        }
    }
    public static byte[] CallAesDecrypt(byte[] bytKey, byte[] bytData) {
        try {
            return AESencrypt.AES_Decrypt(bytKey, bytData);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** CRC-16/XMODEM (poly 0x1021, init 0), high byte first. */
    public static byte[] CallCRC(byte[] bytData) {
        int crc = 0;
        for (byte b : bytData) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++)
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }

    /** HMAC-SHA256; callers pass (data, key). */
    public static byte[] CallHashHMacFix(byte[] bytData, byte[] bytKey) {
        try {
            return SHA_HMAC.hash_hmac_fix(bytData, bytKey);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * 16 access bytes (PatternNO, WeekMark, MonthMark 4, then StartTime, Duration, StartDate,
     * EndDate, EndTime as 2 bytes each: minutes, or days since 1970-01-01, the tbAccessRight
     * column order) to the 21-byte record NDK_Convert16.Byte2Desc reads: the week mark as a 4-byte
     * int at 15-18, the month mark's last byte at 19. The once flag is bit 0 of MonthMark[0].
     */
    public static byte[] Byte2Desc(byte[] bytData) {
        byte[] res = new byte[21];
        res[0] = bytData[0];
        putDate(res, 1, u16(bytData, 10), u16(bytData, 6));
        putDate(res, 7, u16(bytData, 12), u16(bytData, 14));
        res[13] = (byte) (u16(bytData, 8) / 60);
        res[14] = (byte) (u16(bytData, 8) % 60);
        res[18] = bytData[1];
        res[19] = bytData[5];
        res[20] = (byte) (bytData[2] & 0x01);
        return res;
    }

    /** The 21-byte record NDK_Convert16.Desc2Byte packs (week mark at 15, month mark 16-19). */
    public static byte[] Desc2Byte(byte[] bytData) {
        byte[] res = new byte[16];
        res[0] = bytData[0];
        res[1] = bytData[15];
        System.arraycopy(bytData, 16, res, 2, 4);
        res[2] |= bytData[20] & 0x01;
        put16(res, 6, (bytData[5] & 0xFF) * 60 + (bytData[6] & 0xFF));
        put16(res, 8, (bytData[13] & 0xFF) * 60 + (bytData[14] & 0xFF));
        put16(res, 10, epochDay(bytData, 1));
        put16(res, 12, epochDay(bytData, 7));
        put16(res, 14, (bytData[11] & 0xFF) * 60 + (bytData[12] & 0xFF));
        return res;
    }

    /**
     * Ten 4-byte code-lock records (as AccessRight_4byte.TransferByteToAR reads them) to five bytes
     * each: week mark, start hour and minute, end hour and minute.
     */
    public static byte[] Byte2Desc40(byte[] bytData) {
        byte[] res = new byte[bytData.length / 4 * 5];
        for (int i = 0; i < bytData.length / 4; i++) {
            int start = (bytData[i * 4 + 1] & 0xFF) | (bytData[i * 4 + 2] & 0x07) << 8;
            int end = (bytData[i * 4 + 3] & 0xFF) << 5 | (bytData[i * 4 + 2] & 0xF8) >> 3;
            res[i * 5] = bytData[i * 4];
            res[i * 5 + 1] = (byte) (start / 60);
            res[i * 5 + 2] = (byte) (start % 60);
            res[i * 5 + 3] = (byte) (end / 60);
            res[i * 5 + 4] = (byte) (end % 60);
        }
        return res;
    }
    
    
    /**
     * The first pairing write: the APDU of the NDEF message MIME header, 01 01 64 and the 100-byte
     * body did 0-15, lock name 16-31, FID 32-47, time 48-51, user name 52-67, key seed 68-83,
     * OriginalCode 84-99 (the layout of Pairing_data.PairingIn).
     */
    public static byte[] NDKPairingStart(byte[] did, byte[] lockName, byte[] userName, byte[] fid, byte[] time, byte[] seed, byte[] code, byte[] mimeHeader) {
        return byteWrapNDEF(concat(mimeHeader, pairingBody(did, lockName, userName, fid, time, seed, code)));
    }

    /** The pairing NDEF message for the names alone; callers use its length. */
    public static byte[] CallPairingIn(byte[] did, byte[] lockName, byte[] userName) {
        return concat(MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 103),
                pairingBody(did, lockName, userName, new byte[16], new byte[4], new byte[16], new byte[16]));
    }

    /**
     * Arguments: lock reply, RandomSimNO, App_Key, OriginalCode, MIME type, pairing time, flag.
     * Reply data: DID 0-15, DID_FID key encrypted under the session key 16-31, check 32-47 over
     * bytes 0-31 and 48-52, DID_FID_SN 48, rolling counter 49-52. Returns SDID_FID_Key (the
     * DID_FID key encrypted under RandomSimNO) 0-15, DID 16-31, check 32-47, SN 48, counter
     * 49-52; or null when the reply is short or its check fails.
     */
    public static byte[] CallPairingResponse(byte[] reply, byte[] simNO, byte[] appKey, byte[] code, byte[] mime, byte[] time, byte[] flag) {
        return pairingResponse(reply, simNO, appKey, code, mime, time, flag, 1, true);
    }
    /** Protocol 08: the SN takes 2 bytes (48-49), the counter 50-53, the check covers 48-53. */
    public static byte[] CallPairingResponse08(byte[] reply, byte[] simNO, byte[] appKey, byte[] code, byte[] mime, byte[] time, byte[] flag) {
        return pairingResponse(reply, simNO, appKey, code, mime, time, flag, 2, true);
    }
    public static byte[] CallPairingResponse08NoCheck(byte[] reply, byte[] simNO, byte[] appKey, byte[] code, byte[] mime, byte[] time, byte[] flag) {
        return pairingResponse(reply, simNO, appKey, code, mime, time, flag, 2, false);
    }

    /**
     * The answer to the lock's challenge (reply data 32-47): HMAC-SHA256 keyed with the DID_FID
     * key. Arguments: reply, RandomSimNO, SDID_FID_Key (decrypted here), MIME type.
     */
    public static byte[] CallAuthResponse(byte[] reply, byte[] simNO, byte[] sKey, byte[] mime) {
        return CallHashHMacFix(Arrays.copyOfRange(reply, mime.length + 39, mime.length + 55), CallAesDecrypt(simNO, sKey));
    }
    /** As CallAuthResponse, with the DID_FID key already decrypted. */
    public static byte[] CallAuthResponseRegister(byte[] reply, byte[] simNO, byte[] key, byte[] mime) {
        return CallHashHMacFix(Arrays.copyOfRange(reply, mime.length + 39, mime.length + 55), key);
    }
    /** As CallAuthResponse for a BLE frame, whose challenge is at 38-53. */
    public static byte[] bleCallAuthResponse(byte[] frame, byte[] sidKey, byte[] sKey, byte[] mime) {
        return CallHashHMacFix(Arrays.copyOfRange(frame, 38, 54), CallAesDecrypt(sidKey, sKey));
    }
    
    
    /**
     * Arguments: lock reply, MIME type, auth time, OriginalCode_IPA, App_Key, flag. Reply data:
     * DN 0-15, DID 16-31, DID_FID key encrypted under the session key 32-47, check 48-63 over
     * 0-47. Returns the plain DID_FID key, or null when the reply is short or its check fails.
     */
    public static byte[] CallIPAResponse(byte[] reply, byte[] mime, byte[] time, byte[] code, byte[] appKey, byte[] flag) {
        int b = mime.length + 7;
        if (reply == null || reply.length < b + 64) return null;
        try {
            byte[] sk = sessionKey(appKey, code, time, flag);
            if (!checkOK(sk, reply, b + 48, Arrays.copyOfRange(reply, b, b + 48)))
                return null;
            return AESencrypt.AES_Decrypt(sk, Arrays.copyOfRange(reply, b + 32, b + 48));
        } catch (Exception e) {
            return null;
        }
    }
    /** Protocol 08 reply: the same fields. */
    public static byte[] CallIPAResponse08(byte[] reply, byte[] mime, byte[] time, byte[] code, byte[] appKey, byte[] flag) {
        return CallIPAResponse(reply, mime, time, code, appKey, flag);
    }

    private static byte[] pairingResponse(byte[] reply, byte[] simNO, byte[] appKey, byte[] code, byte[] mime, byte[] time, byte[] flag, int snLen, boolean check) {
        int b = mime.length + 7;
        if (reply == null || reply.length < b + 52 + snLen) return null;
        try {
            byte[] sk = sessionKey(appKey, code, time, flag);
            byte[] covered = concat(Arrays.copyOfRange(reply, b, b + 32), Arrays.copyOfRange(reply, b + 48, b + 52 + snLen));
            if (check && !checkOK(sk, reply, b + 32, covered)) return null;
            byte[] key = AESencrypt.AES_Decrypt(sk, Arrays.copyOfRange(reply, b + 16, b + 32));
            return concat(Arrays.copyOf(AESencrypt.AES_encrypt(key, simNO), 16), Arrays.copyOfRange(reply, b, b + 16),
                    Arrays.copyOfRange(reply, b + 32, b + 49), Arrays.copyOfRange(reply, b + 48 + snLen, b + 52 + snLen));
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] sessionKey(byte[] appKey, byte[] code, byte[] time, byte[] flag) throws Exception {
        return Arrays.copyOf(SHA_HMAC.hash_hmac_fix(concat(code, time, flag), appKey), 16);
    }

    private static boolean checkOK(byte[] sk, byte[] reply, int at, byte[] covered) throws Exception {
        return MessageDigest.isEqual(Arrays.copyOf(SHA_HMAC.hash_hmac_fix(covered, sk), 16), Arrays.copyOfRange(reply, at, at + 16));
    }

    private static byte[] pairingBody(byte[] did, byte[] lockName, byte[] userName, byte[] fid, byte[] time, byte[] seed, byte[] code) {
        return concat(new byte[]{0x01, 0x01, 0x64}, Arrays.copyOf(did, 16), Arrays.copyOf(lockName, 16), Arrays.copyOf(fid, 16),
                Arrays.copyOf(time, 4), Arrays.copyOf(userName, 16), Arrays.copyOf(seed, 16), Arrays.copyOf(code, 16));
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] res = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, res, n, p.length);
            n += p.length;
        }
        return res;
    }

    private static int u16(byte[] a, int i) {
        return (a[i] & 0xFF) << 8 | (a[i + 1] & 0xFF);
    }

    private static void put16(byte[] a, int i, int v) {
        a[i] = (byte) (v >> 8);
        a[i + 1] = (byte) v;
    }

    /** Year (2 bytes), month, day, hour, minute of a UTC day number and minute of day. */
    private static void putDate(byte[] res, int i, int day, int minutes) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(day * 86400000L);
        put16(res, i, c.get(Calendar.YEAR));
        res[i + 2] = (byte) (c.get(Calendar.MONTH) + 1);
        res[i + 3] = (byte) c.get(Calendar.DAY_OF_MONTH);
        res[i + 4] = (byte) (minutes / 60);
        res[i + 5] = (byte) (minutes % 60);
    }

    /** UTC day number of the year (2 bytes), month, day at desc[i]. */
    private static int epochDay(byte[] desc, int i) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(u16(desc, i), (desc[i + 2] & 0xFF) - 1, desc[i + 3] & 0xFF);
        return (int) (c.getTimeInMillis() / 86400000L);
    }
}
