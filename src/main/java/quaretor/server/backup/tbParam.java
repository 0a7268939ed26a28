/*
 * Holds the single-purpose tbParam row, filled by db_store.getData through exact field-to-column
 * name matching. Fields must keep the table's spelling, so UseNM only matches a column spelled
 * that way.
 */
package quaretor.server.backup;

import android.content.Context;

public class tbParam {

    String CloudCentric;
    String UseNM;

    String UserPhone;

    String Email;
    String IsLogin;
    int LoginNO;
    int LoginTime;
    String LoginSimpleHash;
    String UpdateDB;
    String WarnBar;
    String CheckVersion;
    String AutoHideTime;
    String AskUAPTime;
    String EnableAutoHide;
    String IsPassword;
    String IsBackup;
    String TutorialShow;
    int BackupNO;
    int BackupTime;
    int CountQty;
    int MaxLogQty;
    String AutoCount;
    String EnableUAP;
    String EnableVibrate;
    String EnableBeep;
    String EnableLED;
    String UAP;
    String IFTTT_Denied;
    String IFTTT_Lock;
    String SecretKey;
    String AccessKey;
    String DiagnosisLog;
    byte[] EnSessionKey;
    /**
     * If the column is null, this primitive keeps its previous value, or 0 on the first row,
     * because getData cannot set null on an int.
     */
    int SN;
    int XmlVersion;
    String PubKey_Str;
    String PriKey_Str;
    byte[] PubKey;
    byte[] PriKey;
    public String DB_Trigger;

    private Context mContext;

    public tbParam(Context mContext) {
        this.mContext = mContext;
    }


}
