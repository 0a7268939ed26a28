/*
 * Holds one tbDeleteList row, filled by db_store.getData through exact field-to-column name
 * matching.
 */
package quaretor.server.backup;

import android.content.Context;

public class tbDeleteList {

    String DID_Str;
    String FID_Str;
    String UserName;
    String ClientType;
    String NickNM;
    String OTA_Del;
    Integer RecordTime;
    String DelEmail;
    int SN;
    String SN_Str;
    public String DB_Trigger;

    private Context mContext;

    public tbDeleteList(Context mContext) {
        this.mContext = mContext;
    }

}
