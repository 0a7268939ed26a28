/*
 * Holds one tbSecurity row, filled by db_store.getData through exact field-to-column name
 * matching.
 */
package quaretor.server.backup;

import android.content.Context;

public class tbSecurity {

    byte[] FID;
    byte[] SFID;
    byte[] SSID;
    byte[] AID;
    byte[] SAID;
    String UserName;
    byte[] SID;
    String GIN;
    String DIN;
    int SN;
    String SIMID;
    String DB_Trigger;

    private Context mContext;

    public tbSecurity(Context mContext) {
        this.mContext = mContext;
    }


}
