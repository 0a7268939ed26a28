/*
 * Holds one tbNewSeqNO row, filled by db_store.getData by field name.
 */
package quaretor.server.backup;

import android.content.Context;

public class tbNewSeqNO {

    String DID_Str;
    int RollingNO;
    int AR_TimeStamp;
    int SN;
    int SeqNO;
    public String DB_Trigger;

    private Context mContext;

    public tbNewSeqNO(Context mContext) {
        this.mContext = mContext;
    }


}
