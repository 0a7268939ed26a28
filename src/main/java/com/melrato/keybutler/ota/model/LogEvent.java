/*
 * Log event codes, each paired with its numeric code and a flag for whether it should raise a user
 * notification. getByNumber turns a raw code into a constant, and title builds the display text
 * from a lock name and a user name using string resources.
 */
package com.melrato.keybutler.ota.model;

import android.content.Context;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;

/**
 * The codes are not contiguous: gaps such as 28, 29 and 37 to 48 have no constant.
 */
public enum LogEvent {
    None(0, false),
    ClientUnlockDoor(1, true),
    ClientRemovePIN(2, false),
    AdminRemoveGIN(3, false),
    IPAClientAdded(4, true),
    AdminSync(5, false),
    CardUnlockDoor(6, true),
    IPAAdminTap(7, false),
    SetUserName(8, false),
    PRCUpdateAccessRight(9, true),
    SetGIN(10, false),
    PairingSuccess(11, false),
    PRCClientAdded(12, true),
    PRCRequestTIDSuccess(13, false),
    ClientIsDeleted(14, true),
    InheritClientAdded(15, false),
    IPAClientReAdded(16, false),
    PairingFail(17, false),
    AuthFail(18, true),
    AuthFail_TID(19, true),
    AuthFail_PINRequired(20, false),
    AuthFail_PINSetupNeeded(21, false),
    AuthFail_InvalidSNButDIDMatch(22, true),
    AuthFail_PINIncorrect(23, false),
    AuthFail_GINIncorrect(24, false),
    AuthFail_GINNotExist(25, false),
    AuthFail_UnknownCard(26, true),
    AuthFail_AccessRightDenied(27, true),
    /**
     * Unknown_Card (30) is a separate code from AuthFail_UnknownCard (26), and both use the
     * access-denied title.
     */
    Unknown_Card (30,true),
    Jammed_Unlock(31, true),
    Jammed_Lock(32, true),
    IPAFail_NotInIPA(33, false),
    IPAFail_CannotSetUserName(34, false),
    IPAFail_CannotAddUser(35, false),
    ClientAddedByOTA(36, false),
    ManagementFail_AuthFailWhenSetPIN(49, false),
    ManagementFail_AuthFailWhenSetGIN(50, false),
    ManagementFail_AuthFailWhenSync(51, false),
    ManagementFail_NonAdminAttemptToExecuteSync(52, false),
    Suspend (54,true),
    Restore (55,true),
    NetCodeUnlock_1(60, true),
    NetCodeBlock(61, true),
    Unlock_Door(64,true),
    PasswordClientAdded (65,true),
    PasswordAuthFail (66,true),
    PasswordFailToAdd(67, false),
    MasterCodeUnlock(74,true),
    NetCodeUnlock(75,true),
    GuestcodeUnlock(76,true),
    MechanicalUnlock(82,true),
    MechanicalLock(83,false),
    REM1_Unlock(85,true),
    REM2_On(86,true),
    REM2_Off(87,true),
    LowBattery_UnlockFail(89,true),
    LowBattery_LockFail(90,true),
    DeleteSubMasterCode(93,true),
    SetMasterCode(94,true),
    SetSubMasterCode(95,true),
    RemoteUnlockDoor(97, true),
    RemoteAdd(98,true),
    RemoteDelete(99,true),
    IPA_Client_Added(101,true),        //顯示通知給user 與 ClientAdded本質上相同
    IPA_Client_Added_2(102,true),        //顯示通知給user 與 ClientAdded本質上相同
    WatchDogReset(129, false),
    ClientDeletedByOTA(255, false);

    private int number;
    private boolean needNotification;

    private LogEvent(int number, boolean notify) {
        this.number = number;
        this.needNotification = notify;
    }

    /**
     *
     * @param number LogEvent number
     * @return LogEvent
     */
    public static LogEvent getByNumber(int number) {
        for (LogEvent e : LogEvent.values()) {
            if (e.number == number)
                return e;
        }

        return null;
    }

    /**
     * @return LogEvent number
     */
    public int number() {
        return number;
    }

    /**
     * Fixed for each constant, for example true for ClientUnlockDoor and false for PairingSuccess.
     */
    public boolean needNotification() {
        return needNotification;
    }

    /**
     * @param context LogEvent generate context
     * @param args2 LockName
     * @param args1 UserName
     * @return event title text
     */
    public String title(Context context, String args2, String args1) {
        switch (this) {
            case ClientUnlockDoor:
            case Unlock_Door:
            case CardUnlockDoor:
            case MasterCodeUnlock:
                // The format string takes the user first and the lock second.
                return String.format(context.getString(R.string.xxx_unlocking_xxx), args1, args2);
            case AuthFail:
            case AuthFail_TID:
            case AuthFail_InvalidSNButDIDMatch:
            case AuthFail_UnknownCard:
            case Unknown_Card:
            case PasswordAuthFail:
                // Only the lock name is inserted; the user name is not used.
                return String.format(context.getString(R.string.xxx_has_access_denied_event), args2);
            case AuthFail_AccessRightDenied:
                return String.format(context.getString(R.string.xxx_has_denied_xxx), args2, args1);
            case PRCUpdateAccessRight:

                // These concatenated titles read their resources through MyApp.mContext rather
                // than the context argument.
                return (args1 + " " + MyApp.mContext.getString(R.string.key_updated) + " (" + args2 + ")");
            case Jammed_Unlock:
                return context.getResources().getString(R.string.Tran_log_UNLOCK_DOOR_JAM) + " (" + args2 + ")";
            case Jammed_Lock:
                return context.getResources().getString(R.string.Tran_log_LOCK_DOOR_JAM) + " (" + args2 + ")";
            case RemoteUnlockDoor:
                return String.format(context.getString(R.string.remote_unlocking_on_xxx), args2);
            case RemoteDelete:
            case ClientIsDeleted:
                return args1 + " " + MyApp.mContext.getString(R.string.key_deleted) + " (" + args2 + ")";
            case PRCClientAdded:
            case RemoteAdd:
            case IPAClientAdded:
            case PasswordClientAdded:
            case IPA_Client_Added:
            case IPA_Client_Added_2:
                return args1 + " " + MyApp.mContext.getString(R.string.client_key_delivered) + " (" + args2 + ")";
            case GuestcodeUnlock:
                // The code-unlock events reuse the unlocking format, with a GuestCode or NetCode
                // label placed before the user name; NetCodeUnlock_1 takes the GuestCode label.
                return String.format(context.getString(R.string.xxx_unlocking_xxx), MyApp.mContext.getString(R.string.GuestCode) + " " + args1, args2);
            case NetCodeUnlock:
                return String.format(context.getString(R.string.xxx_unlocking_xxx), MyApp.mContext.getString(R.string.NetCode) + " " + args1, args2);
            case NetCodeUnlock_1:
                return String.format(context.getString(R.string.xxx_unlocking_xxx), MyApp.mContext.getString(R.string.GuestCode) + " " + args1, args2);
            case Restore:
                return args1 + " " + MyApp.mContext.getString(R.string.key_restored) + " (" + args2 + ")";
            case Suspend:
                return args1 + " " + MyApp.mContext.getString(R.string.key_suspended) + " (" + args2 + ")";
            case MechanicalUnlock:
                // The mechanical events add the lock name after a space, without parentheses.
                return context.getString(R.string.Tran_log_Mechanical_Unlock) + " " + args2;
            case DeleteSubMasterCode:
                return context.getString(R.string.Tran_log_PASSWORD_DELETE_SUB_MASTER_CODE) + " (" + args2 + ")";
            case SetMasterCode:
                return context.getString(R.string.Tran_log_SET_MASTER_CODE) + " (" + args2 + ")";
            case SetSubMasterCode:
                return context.getString(R.string.Tran_log_SET_SUB_MASTER_CODE) + " (" + args2 + ")";
            case MechanicalLock:
                return context.getString(R.string.Tran_log_Mechanical_lock) + " " + args2;
            case REM1_Unlock:
                return context.getString(R.string.Tran_log_REM_1_UNLOCK) + " (" + args2 + ")";
            case REM2_On:
                return context.getString(R.string.Tran_log_REM_2_FIRE_ALARM) + " (" + args2 + ")";
            case REM2_Off:
                return context.getString(R.string.Tran_log_REM_2_FIRE_CANCEL) + " (" + args2 + ")";
            case LowBattery_UnlockFail:
                return context.getString(R.string.Tran_log_UNLOCK_DOOR_LOW_BAT_SKIP_MOTOR) + " (" + args2 + ")";
            case LowBattery_LockFail:
                return context.getString(R.string.Tran_log_LOCK_DOOR_LOW_BAT_SKIP_MOTOR) + " (" + args2 + ")";
            default:
                return "";
        }
    }
}
