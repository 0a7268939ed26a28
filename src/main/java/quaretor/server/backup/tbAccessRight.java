/*
 * Holds one tbAccessRight row: db_store.getData builds it through the Context constructor and
 * fills each field whose name exactly matches a column, so these names and that constructor must
 * stay in step with the table.
 */
package quaretor.server.backup;

import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.AccessRight;
import nfc.api.general_fun.String_Byte;

public class tbAccessRight {


    String FID_Str;
    String DID_Str;
    byte[] SN_Access;
    String SN_Str;
    String G_D;
    String AccessStatus;
    byte[] MonthMark;
    byte[] WeekMark;
    int StartTime;
    int EndTime;
    int StartDate;
    int EndDate;
    int PatternNO;
    int Duration;
    String Week_Str;
    String Month_Str;
    String ValidTemp;
    String Access_Sync;
    String SettingStr;
    public String DB_Trigger;
    int SN;
    byte[] TempAccessCode;

    private Context mContext;

    public tbAccessRight(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Selects the rows matching both DID_Str and FID_Str, lets AccessRight.TransferDB_Access pack
     * them into bytes and returns those bytes as hex text.
     */
    public String GetAccess(String DID_STr, String FID_Str) {
        String G_StoreCode = "";
        Cursor db = Infos.singleton().W_db_Open("Run",
                "SELECT * FROM tbAccessRight where DID_Str=? and FID_Str= ?",
                new String[]{DID_STr, FID_Str},
                mContext, true, null, "");
        byte[] data = AccessRight.TransferDB_Access(db);
        G_StoreCode = String_Byte.bytArrayToHex(data);
        return G_StoreCode;
    }


}
