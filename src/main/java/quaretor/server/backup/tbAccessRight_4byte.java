/*
 * Holds one tbAccessRight_4byte row for db_store.getData, which fills the fields whose names
 * exactly match columns and builds the object through the Context constructor.
 */
package quaretor.server.backup;

import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.AccessRight_4byte;
import nfc.api.general_fun.String_Byte;

public class tbAccessRight_4byte {

    String DID_Str;
    String AccessStatus;
    String AR_Type;
    byte[] SN_Access;
    String SN_Str;
    int StartTime;
    int EndTime;
    String ValidTemp;
    String Access_Sync;
    String SettingStr;
    String SuspendFlag;
    public String DB_Trigger;
    int SN;
    int OrderSN;
    byte[] TempAccessCode;
    String FID_Str;

    private Context mContext;

    public tbAccessRight_4byte(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Same lookup as tbAccessRight.GetAccess, but on this table; the rows are packed by a new
     * AccessRight_4byte, which also receives the device ID string.
     */
    public String GetAccess(String DID_STr, String FID_Str) {
        String G_StoreCode = "";
        Cursor db = Infos.singleton().W_db_Open("Run",
                "SELECT * FROM tbAccessRight_4byte where DID_Str=? and FID_Str= ?",
                new String[]{DID_STr, FID_Str},
                mContext, true, null, "");
        byte[] data = new AccessRight_4byte().TransferDB_ToByte(db, DID_STr);
        G_StoreCode = String_Byte.bytArrayToHex(data);
        return G_StoreCode;
    }


}
