/*
 * Holds one tbWifi_Request row; db_store.getData fills fields named exactly like columns, using
 * getLong for the long time fields.
 */
package quaretor.server.backup;

import android.content.Context;

public class tbWifi_Request {

    String DID_Str;
    String ClientNM;
    String GatewayID;
    String Flag;
    long CommTime;
    String CommType;
    String FID_Str;
    String AssignDID;
    int LockSEQ;
    byte[] CredentialData;
    String AR_Type;
    long StartTime;
    long EndTime;
    byte[] AccessRight;
    int CommSEQ;
    int RollingNO;
    String IsRead;
    String State;
    String Password;
    String CommCode;
    int SN;
    public String DB_Trigger;

    private Context mContext;

    public tbWifi_Request(Context mContext) {
        this.mContext = mContext;
    }


}
