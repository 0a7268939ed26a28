/*
 * Holds one tbPRC_TID row; db_store.getData fills fields named exactly like columns, with blobs
 * going into byte[] fields.
 */
package quaretor.server.backup;

import android.content.Context;

public class tbPRC_TID {

    int RollingNO;
    byte[] Credential;
    byte[] RandomKey;
    byte[] DID;
    String DID_Str;
    byte[] FID;
    public String FID_Str;
    byte[] TID_SN;
    String SN_Str;
    byte[] SDID_TID_Key;
    String UpdateFlag;
    String Admin_Client;
    int SN;
    public String DB_Trigger;

    private Context mContext;

    public tbPRC_TID(Context mContext) {
        this.mContext = mContext;
    }


}
