/*
 * Holds one tbLog row, filled by db_store.getData through exact field-to-column name matching.
 */
package quaretor.server.backup;

import android.content.Context;

public class tbLog {

    String FID_Str;
    String DID_Str;
    int Event;
    String EventTime;
    String NickNM;
    int initiator;
    int LogSN;
    String UserNM;
    String OTA_log;
    String Adjust_Flag;
    String additional_data;
    byte[] DID;
    int SN;
    String SN_Str;
    public String DB_Trigger;

    private Context mContext;

    public tbLog(Context mContext) {
        this.mContext = mContext;
    }


}
