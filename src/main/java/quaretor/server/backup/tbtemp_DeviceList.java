/*
 * Holds one tbtemp_DeviceList row, filled by db_store.getData by exact field name.
 */
package quaretor.server.backup;

import android.content.Context;

public class tbtemp_DeviceList {

    String DID_Str;
    byte[] RandomKey;
    byte[] SDID_TID_Key;
    byte[] TID_SN;
    String TID_SN_Str;
    int SN;
    String DB_Trigger;

    private Context mContext;

    public tbtemp_DeviceList(Context mContext) {
        this.mContext = mContext;
    }


}
