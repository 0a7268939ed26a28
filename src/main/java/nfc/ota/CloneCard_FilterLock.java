/*
 * Decides from two local table counts whether a read device ID and file ID pass the clone-card
 * filter. The result is true only when tbClientList has no row for that pair with a status other
 * than 'D' or 'E', and tbDeviceList has that device with SN_Str '00' or '0000'.
 */
package nfc.ota;

import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

public class CloneCard_FilterLock {
    public static boolean FileterLock(String ReadDID, String ReadFID) {
        Cursor cursor = Infos.singleton().W_db_Open("Run",
                "select DID_Str from tbClientList where ClientStatus<> 'D' and ClientStatus<> 'E' and DID_Str= ? and FID_Str= ? ",
                new String[]{ReadDID, ReadFID}, MyApp.mContext, true, null, "");

        int i1 = cursor.getCount();

        cursor.close();

        // The first cursor is closed before the variable is reused for the second query.
        cursor = Infos.singleton().W_db_Open("Run",
                "select DID_Str from tbDeviceList where DID_Str= ? and (SN_Str='00' or SN_Str='0000') ",
                new String[]{ReadDID}, MyApp.mContext, true, null, "");

        int i2 = cursor.getCount();

        cursor.close();

        // true only if the client is not active on the lock and the lock matches the SN filter
        if (i1 <= 0) {
            if (i2 != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
