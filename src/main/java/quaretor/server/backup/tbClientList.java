/*
 * Holds one tbClientList row; db_store.getData fills the fields whose names match columns exactly,
 * so each field's type decides which cursor getter is used.
 */
package quaretor.server.backup;

import android.content.Context;

public class tbClientList {

    String Administrator;
    String ClientStatus;
    byte[] UserID;
    String UserName;
    String NickNM;
    byte[] FID;
    public String FID_Str;
    byte[] DID;
    public String DID_Str;
    String IsCard;
    String DuplicateNM;
    String JoinTime;
    Integer AR_TimeStamp;
    byte[] temp_Credential;
    byte[] PatternNO;
    byte[] MonthMark;
    byte[] WeekMark;
    /**
     * Declared long, so integer columns arrive through getLong; the Integer fields such as
     * AR_TimeStamp take Integer values from getInt instead.
     */
    long StartTime;
    long EndTime;
    String FPIN_Sync;
    String AccessSync;
    String AR_Type;
    String SuspendFlag;
    String SuspendSync;
    String ForceEnablePIN;
    String NotifyFlag;
    String DeleteNow;
    String DeleteCheck;
    String SetEvent;
    String UnRead;
    int CommSeq_SN;
    Integer RecordTime;
    String Email;
    String PIN;
    String PhoneNM;
    String Nick_UserNM;
    String DN;
    int SN;
    public String SN_Str;
    public String DB_Trigger;

    private Context mContext;

    public tbClientList(Context mContext) {
        this.mContext = mContext;
    }

}
