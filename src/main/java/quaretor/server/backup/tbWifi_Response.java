/*
 * Holds one tbWifi_Response row, filled by db_store.getData through exact field-to-column name
 * matching.
 */
package quaretor.server.backup;

import android.content.Context;

public class tbWifi_Response {

    String DID_Str;
    String LockNM;
    String Flag;
    long ResponseTime;
    String FID_Str;
    int LockSEQ;
    int CommSEQ;
    byte[] ResponseData;
    int RollingNO;
    String ActionStatus;
    String CommCode;
    int SN;
    String DB_Trigger;

    private Context mContext;

    public tbWifi_Response(Context mContext) {
        this.mContext = mContext;
    }


}
