package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.accessright.NDK_Convert16;
import com.melrato.keybutler.accessright.NDK_Convert2AccessData;
import com.melrato.keybutler.accessright.converter.AccessDataEncoder;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.HashMap;
import java.util.Map;

import nfc.api.general_fun.String_Byte;

/**
 * The 16-byte access right of a lock that is not a code lock (AccessRight_4byte holds the code-lock
 * records). The 16 bytes follow the columns of tbAccessRight: PatternNO, WeekMark, MonthMark (4),
 * then StartTime, Duration, StartDate, EndDate and EndTime as 2 bytes each, high byte first.
 */
public class AccessRight {

    /**
     * The right being edited or handed on, as 16 bytes or in portion form (longer than 16); null
     * when nothing is pending.
     */
    public static byte[] temp_AccessData;

    /** The all-time right, as the project's encoder builds it. */
    public static byte[] Std_AccessData = ToByte(allTimeOrOnce(Mode.ALL_TIME));

    /** The one-time right, as the project's encoder builds it. */
    public static byte[] once_access = ToByte(allTimeOrOnce(Mode.ONE_TIME));

    /** Access type picked on AR_Standard_Onece: "0" standard, "1" once, "2" technician. */
    public static String AR_Type = "0";

    /** Type byte of a 16-byte portion; AccessRight_4byte uses 1 and 2 for the code locks. */
    private static final byte PORTION_TYPE = 0;
    private static final int AR_LENGTH = 16;
    private static final int PORTION_HEADER = 2;

    public AccessRight(Context context) {

    }

    private static AccessData allTimeOrOnce(Mode mode) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("MODE", mode);
        return new AccessDataEncoder().encode(params);
    }

    private static byte[] ToByte(AccessData data) {
        byte[] result = new byte[AR_LENGTH];
        result[0] = (byte) data.PatternNO;
        result[1] = data.WeekMark;
        for (int i = 0; i < 4; i++)
            result[2 + i] = data.MonthMark[i];
        int[] words = {data.StartTime, data.Duration, data.StartDate, data.EndDate, data.EndTime};
        for (int i = 0; i < words.length; i++) {
            byte[] tbyte = String_Byte.IntToBytes(words[i]);
            result[6 + i * 2] = tbyte[2];
            result[7 + i * 2] = tbyte[3];
        }
        return result;
    }

    private static int Word(byte[] ar, int index) {
        return (int) String_Byte.BytesToInt(new byte[]{ar[index], ar[index + 1]});
    }

    /**
     * Appends one tbAccessRight row for the client. The grant bit (bit 0 of WeekMark) goes to G_D,
     * adminAR (the admin's right, or the encrypted right) to TempAccessCode.
     */
    public static void ByteToDBAccess(byte[] ar, byte[] adminAR, String DID_Str, String FID_Str, byte[] SN,
                                      String setting) {
        byte[] MonthMark = new byte[]{ar[2], ar[3], ar[4], ar[5]};
        String G_D = (ar[1] & 0x01) == 0x01 ? "1" : "0";
        Infos.singleton().appendAccessRight(DID_Str, FID_Str, SN, ar[0] & 0xff, new byte[]{ar[1]}, G_D,
                MonthMark, Word(ar, 6), Word(ar, 8), Word(ar, 10), Word(ar, 12), Word(ar, 14),
                "0", "", setting, adminAR, "tbAccessRight");
    }

    /**
     * The 16 bytes of the cursor's current row of tbAccessRight (the first row when the cursor has
     * not been moved yet); null when there is no row. Empty mark columns count as zero.
     */
    public static byte[] TransferDB_Access(Cursor c) {
        if (c == null || c.getCount() == 0)
            return null;
        if (c.isBeforeFirst())
            c.moveToFirst();

        AccessData data = new AccessData();
        data.PatternNO = c.getInt(c.getColumnIndex("PatternNO"));
        byte[] week = c.getBlob(c.getColumnIndex("WeekMark"));
        if (week != null && week.length > 0)
            data.WeekMark = week[0];
        byte[] month = c.getBlob(c.getColumnIndex("MonthMark"));
        for (int i = 0; month != null && i < month.length && i < 4; i++)
            data.MonthMark[i] = month[i];
        data.StartTime = c.getInt(c.getColumnIndex("StartTime"));
        data.Duration = c.getInt(c.getColumnIndex("Duration"));
        data.StartDate = c.getInt(c.getColumnIndex("StartDate"));
        data.EndDate = c.getInt(c.getColumnIndex("EndDate"));
        data.EndTime = c.getInt(c.getColumnIndex("EndTime"));
        return ToByte(data);
    }

    /**
     * Gives the client the default right: the row kept with empty DID_Str and FID_Str, or the
     * all-time right when there is none. Earlier rows of the client are replaced.
     */
    public static void InsertAccessDB(String DID_Str, String FID_Str, byte[] SN, Context context) {
        Cursor c = Infos.singleton().W_db_Open("Run",
                "SELECT * FROM tbAccessRight where DID_Str='' and FID_Str=''", null, context, true, null, "");
        byte[] ar = TransferDB_Access(c);
        String setting = "";
        if (ar == null) {
            ar = Std_AccessData;
        } else {
            setting = c.getString(c.getColumnIndex("SettingStr"));
            if (setting == null)
                setting = "";
        }
        c.close();

        Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight where DID_Str= ? and FID_Str= ?",
                new String[]{DID_Str, FID_Str}, context, false, null, "");
        ByteToDBAccess(ar, null, DID_Str, FID_Str, SN, setting);
    }

    public static AccessData ToAccessData(byte[] ar) {
        return new NDK_Convert2AccessData().Byte2AccessData(ar);
    }

    /**
     * Converts the edited right to the bytes the lock takes, and stores them as the client's row
     * under the client's SN from tbClientList. Returns the 16 bytes.
     */
    public static byte[] SaveAccessRight(AccessData data, String DID_Str, String FID_Str, String setting) {
        byte[] ar = new NDK_Convert2AccessData().AccessData2Byte(data);

        byte[] SN = new byte[0];
        Cursor c = Infos.singleton().W_db_Open("Run", "select SN_Str from tbClientList where DID_Str= ? and FID_Str= ?",
                new String[]{DID_Str, FID_Str}, MyApp.mContext, true, null, "");
        if (c.moveToFirst() && c.getString(0) != null)
            SN = String_Byte.HextoByteArray(c.getString(0));
        c.close();

        Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight where DID_Str= ? and FID_Str= ?",
                new String[]{DID_Str, FID_Str}, MyApp.mContext, false, null, "");
        ByteToDBAccess(ar, null, DID_Str, FID_Str, SN, setting);
        return ar;
    }

    /**
     * The text of the client's stored right; "" when none is stored.
     */
    public static String AccessRightInfo(String DID_Str, String FID_Str) {
        Cursor c = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight where DID_Str= ? and FID_Str= ?",
                new String[]{DID_Str, FID_Str}, MyApp.mContext, true, null, "");
        byte[] ar = TransferDB_Access(c);
        c.close();
        if (ar == null)
            return "";
        NDK_Convert16 convert = new NDK_Convert16();
        return convert.Desc_Str(convert.Byte2Desc(ar));
    }

    /**
     * Replaces the client's right with one restored from the cloud: dec is the 16 bytes, enc the
     * encrypted copy kept in TempAccessCode, sync the Access_Sync flag.
     */
    public static void UpdateClientAccessText(byte[] dec, byte[] enc, String DID_Str, String FID_Str, byte[] SN,
                                              String setting, String sync) {
        Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight where DID_Str= ? and FID_Str= ?",
                new String[]{DID_Str, FID_Str}, MyApp.mContext, false, null, "");
        ByteToDBAccess(dec, enc, DID_Str, FID_Str, SN, setting);

        ContentValues cv = new ContentValues();
        cv.put("Access_Sync", sync);
        Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str},
                MyApp.mContext, false, cv, "tbAccessRight");
    }

    /**
     * The right as the lock reads it in a frame: type, length, the 16 bytes and a 4-byte timestamp
     * in seconds, 22 bytes.
     */
    public byte[] AR_Portion(byte[] ar) {
        byte[] portion = new byte[PORTION_HEADER + AR_LENGTH + 4];
        portion[0] = PORTION_TYPE;
        portion[1] = (byte) AR_LENGTH;
        for (int i = 0; i < AR_LENGTH; i++)
            portion[PORTION_HEADER + i] = ar[i];
        byte[] Timestamp = String_Byte.IntToBytes((int) (System.currentTimeMillis() / 1000L));
        for (int i = 0; i < 4; i++)
            portion[PORTION_HEADER + AR_LENGTH + i] = Timestamp[i];
        return portion;
    }

    /**
     * The 16 bytes of a portion; masked tells that the portion still carries the 4-byte cloud
     * marker of AR_Portion_mask in front.
     */
    public byte[] AR_PortionToAR(byte[] portion, boolean masked) {
        int offset = PORTION_HEADER + (masked ? 4 : 0);
        byte[] ar = new byte[AR_LENGTH];
        for (int i = 0; i < AR_LENGTH; i++)
            ar[i] = portion[offset + i];
        return ar;
    }

    /**
     * The portion of the 16 bytes behind the cloud marker that AccessRight_4byte puts in front, 26
     * bytes.
     */
    public byte[] AR_Portion_mask(byte[] ar) {
        return new AccessRight_4byte().AR_Portion_Mask(AR_Portion(ar));
    }

    /**
     * The text of a right received as hex, for the notification.
     */
    public String Notification_AR_Info(String hex) {
        NDK_Convert16 convert = new NDK_Convert16();
        return convert.Desc_Str(convert.Byte2Desc(String_Byte.HextoByteArray(hex)));
    }
}
