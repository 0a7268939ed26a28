/*
 * Holds one tbModalParam row, filled by db_store.getData through exact field-to-column name
 * matching.
 */
package quaretor.server.backup;

import android.content.Context;

public class tbModalParam {

    String DID_Str;
    byte[] ParamID;
    String ParamID_Str;
    String CustomerID_Str;
    String ModalID_Str;
    byte[] Value;
    String Value_Str;
    String ParamName;
    int ParamStampTime;
    String ParamSync;
    int SN;
    public String DB_Trigger;

    private Context mContext;

    public tbModalParam(Context mContext) {
        this.mContext = mContext;
    }


}
