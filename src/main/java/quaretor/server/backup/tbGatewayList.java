/*
 * Holds one tbGatewayList row; db_store.getData sets each field whose name exactly matches a
 * column, with blob columns going into the byte[] key.
 */
package quaretor.server.backup;

import android.content.Context;

public class tbGatewayList {

    byte[] APP_MAC_Key;
    public String MACID;
    public String Token;
    public String DID_Str;
    public String SSID;
    String Flag;
    public String PlainID;
    public String GatewayID;
    public String Code_Ver;
    public String FW_Ver;
    int GW_Rolling;
    String GatewayModel;
    String GatewayNM;
    String IsBlock;
    int GW_Seq;
    public String DB_Trigger;
    int SN;

    private Context mContext;

    public tbGatewayList(Context mContext) {
        this.mContext = mContext;
    }

}
