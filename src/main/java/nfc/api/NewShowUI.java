/*
 * Turns lock states and lock log op-codes into text for the user interface. StateShowUI_New maps a
 * state name to a pair of string resource ids for a message. As a side effect it rewrites shared
 * flags in GlobalVar and MyApp, so code that later reads OK_icon, ErrorStatus, State_ReStart or
 * NowState sees what the last call left there. PrintEvent turns a numeric log op-code into a
 * localized sentence, and NoNameLog decides which name appears beside that log entry. PrintEvent
 * and NoNameLog read no global state and can be called in any order.
 */
package nfc.api;

import android.content.Context;

import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;

/**
 * Holds only static helpers, so callers use it without creating an instance.
 */
public class NewShowUI {

    /**
     * Returns {Title_id, Content_id, 0}, and an entry stays 0 when the chosen branch picks no
     * resource, so states such as "DeleteOK" or "NFC_Disabled" give two zeros. StateNr must not be
     * null, since every test calls equals on it and would throw a NullPointerException.
     */
    public static int[] StateShowUI_New(String StateNr) {
        int Content_id = 0;
        int Title_id = 0;
        // Appends the ErrorStatus left by earlier code before any branch changes it, so the value
        // pending at call time is recorded even though the final step below usually clears it.
        GlobalVar.MsgID.add(GlobalVar.ErrorStatus);
        // OK_icon defaults to "true". Failure branches turn it to "false" and ComError turns it to
        // "", so any state without such a branch reports success.
        GlobalVar.OK_icon = "true";

        // "NFC_Disabled" skips the whole chain, so only the common steps at the start and end
        // touch the shared state.
        if (StateNr.equals("NFC_Disabled")) {

        } else {

            // Both success states share one path, and the title is set only here and only when
            // OpenLock_DID is empty.
            if (StateNr.equals("Unlock_OK") || StateNr.equals("LockNM_OK")) {
                // With a non-empty OpenLock_DID the title stays 0, while the content may still be
                // set by the sync checks below.
                if (GlobalVar.OpenLock_DID.equals("")) {
                    Content_id = R.string.Tran_access_granted_content_1;
                    Title_id = R.string.Tran_access_granted_title;
                }

                // A firmware fetch during sync overrides the content only when the lock reports at
                // most 8 log entries. Example: with OpenLock_DID "", Sync_GetFW true and
                // Total_Log_Qty 5, the result is the access granted title with the firmware done
                // content, and Sync_GetFW is cleared. With 9 entries the content stays access
                // granted and Sync_GetFW stays true for a later call.
                if (GlobalVar.Sync_GetFW && (BLE_UpdateData.Total_Log_Qty <= 8)) {
                    Content_id = R.string.LockFW_Done_cont;
                    GlobalVar.Sync_GetFW = false;
                } else {
                    // Checked only when the firmware case did not apply, with the same limit of 8
                    // log entries.
                    if (GlobalVar.ble_Comm.equals("Sync_Only") && (BLE_UpdateData.Total_Log_Qty <= 8)) {
                        Content_id = R.string.SyncDone;
                    }
                }
                // The restart flag is cleared only when the pairing page is current, and other
                // pages keep their value.
                if (MyApp.NowPage.equals("PairingActivity")) {
                    MyApp.State_ReStart = "";
                }
            } else if (StateNr.equals("Unlock_Fail")) {
                Title_id = R.string.Tran_access_denied_title;
                Content_id = R.string.Tran_access_denied_content_1;
                GlobalVar.OK_icon = "false";
                GlobalVar.SelectDeviceNM = "";
                MyApp.State_ReStart = "";
            } else if (StateNr.equals("ComError")) {
                // While an automatic event runs, no message is chosen, but the icon and restart
                // flag are still reset.
                if (!GlobalVar.RunAutoEvent) {
                    Content_id = R.string.Tran_operation_issue_content_1;
                    Title_id = R.string.Tran_operation_issue_title;
                }
                // An empty OK_icon marks a communication error, apart from both success ("true")
                // and refusal ("false").
                GlobalVar.OK_icon = "";
                MyApp.State_ReStart = "";
            } else if (StateNr.equals("DeleteOK") || StateNr.equals("FPIN_OK") || StateNr.equals("RemovePFIN")) {

            } else if (StateNr.equals("Delete_Client")) {
                Title_id = R.string.Tran_notClient_anymore_title;
                Content_id = R.string.Tran_access_denied_content_1;
                GlobalVar.OK_icon = "false";
                MyApp.State_ReStart = "true";
                GlobalVar.SelectDeviceNM = "";
                GlobalVar.ErrorStatus = "";

            } else if (StateNr.equals("PRC_Push")) {
                MyApp.NowState = "";
            } else if (StateNr.equals("AddNewClient")) {
                Content_id = R.string.SyncOnly_cont;
            } else if (StateNr.equals("NO_TID")) {
                Content_id = R.string.UI_NO_TID_cont1;
                Title_id = R.string.UI_RequireSync_title;
            } else if (StateNr.equals("PRC_Admin_Removed")) {
                Title_id = R.string.Tran_notClient_anymore_title;
                Content_id = R.string.Tran_access_denied_content_1;
                GlobalVar.OK_icon = "false";
            } else if (StateNr.equals("Wrong_Lock")) {
                GlobalVar.OK_icon = "false";
                MyApp.NowState = "";
            } else if (StateNr.equals("Keep_Sync")) {
                GlobalVar.ErrorStatus = "";
            } else if (StateNr.equals("Sync_Data") || StateNr.equals("NoPairing")) {

            } else if (StateNr.equals("WrongDIN")) {
                Title_id = R.string.Tran_WrongDIN_title;
                Content_id = R.string.Tran_WrongDIN_cont1;
                GlobalVar.OK_icon = "false";
                MyApp.ClosePage = "close";
                GlobalVar.ErrorStatus = "";
            } else if (StateNr.equals("NotAdmin") || StateNr.equals("IPA_ReAdd")) {
            } else if (StateNr.equals("NoPermission")) {
                GlobalVar.OK_icon = "false";
                GlobalVar.ErrorStatus = "";
                Title_id = R.string.Tran_log_AccessDenial;
                Content_id = R.string.Tran_log_AccessDenial;
            } else if (StateNr.equals("ErrorDevice") || StateNr.equals("NotRegister") || StateNr.equals("OldClient") || StateNr.equals("Password_Finish")) {

            } else if (StateNr.equals("NoNFC")) {
                Title_id = R.string.No_NFC_Warn_title;
                Content_id = R.string.No_NFC_Warn_cont;
                GlobalVar.OK_icon = "false";
                GlobalVar.ErrorStatus = "";

            } else if (StateNr.equals("UnsupportVersion")) {
                Title_id = R.string.Unsupport_Version_title;
                Content_id = R.string.Unsupport_Version_cont;
                GlobalVar.OK_icon = "false";
                GlobalVar.ErrorStatus = "";

            } else if (StateNr.equals("UnsupportBLE")) {
                Title_id = R.string.Unsupport_BLE_title;
                Content_id = R.string.Unsupport_BLE_cont;
                GlobalVar.OK_icon = "false";
                GlobalVar.ErrorStatus = "";
            } else {
                GlobalVar.ErrorStatus = "Close";
            }
        }

        // ErrorStatus is cleared for every state except "Pairing_OK" and "IPA_OK". Because those
        // two also reach the final else above, they are the only states that leave "Close" in
        // place. For any other unlisted string, "Close" is overwritten with "" here.
        if (StateNr.equals("Pairing_OK") || StateNr.equals("IPA_OK")) {

        } else
            GlobalVar.ErrorStatus = "";

        // Runs for every state, so a pending "Sync" state never outlives a call.
        if (MyApp.NowState.equals("Sync")) {
            MyApp.NowState = "";
        }
        // The third element is always 0.
        return new int[]{Title_id, Content_id, 0};
    }


    /**
     * Looks up a localized sentence for a log op-code from the resources in context, and codes
     * without a case give "". Several codes share one text: 1, 64 and 74 read as an unlock, 18,
     * 19, 22 and 66 as a client authentication failure, 4, 98, 101 and 102 as an added client, 12
     * and 16 as a P2P add, and 14 and 56 as a name deletion. isNetCode and KiCode matter only for
     * codes 60, 61 and 75, where KiCode must not be null.
     */
    public static String PrintEvent(int op_code, boolean isNetCode, String KiCode, Context context) {
        String result = "";
        switch (op_code) {
            case 1:  //Unlocking Door by Command
                result = context.getResources().getString(R.string.Tran_log_Unlock_Door);
                break;
            case 6: //Unlocking Door by Card
                result = context.getResources().getString(R.string.Tran_log_Card_Unlock_Door);
                break;
            case 11:
                result = context.getResources().getString(R.string.Tran_log_PairingOK);
                break;
            case 15:
                result = context.getResources().getString(R.string.Tran_log_Inherit);
                break;
            case 16: // new client add by P2P
                result = context.getResources().getString(R.string.Tran_log_P2P_Add);
                break;
            case 17: // Pairing fail
                result = context.getResources().getString(R.string.pairing_fail);
                break;
            case 18:
            case 19:
                result = context.getResources().getString(R.string.Tran_log_Client_Auth_Fail);
                break;
            case 4:
                result = context.getResources().getString(R.string.Tran_log_IPA_Client_Added);
                break;
            case 12: // new client add by P2P
                result = context.getResources().getString(R.string.Tran_log_P2P_Add);
                break;
            case 14:
                result = context.getResources().getString(R.string.Tran_log_DeleteNM);
                break;
            case 35:
                result = context.getResources().getString(R.string.Tran_log_IPA_fail_WrongAdd_user);
                break;
            case 36:
                result = context.getResources().getString(R.string.Tran_log_OTA_Add);
                break;

            case 22:
                result = context.getResources().getString(R.string.Tran_log_Client_Auth_Fail);
                break;
            case 26:
                result = context.getResources().getString(R.string.Tran_log_Unknown_Card);
                break;
            case 27:
                result = context.getResources().getString(R.string.Tran_log_AccessDenial);
                break;
            case 28:
                result = context.getResources().getString(R.string.Tran_log_Lock_Door);
                break;
            case 29:
                result = context.getResources().getString(R.string.Tran_log_AUTH_1ST);
                break;
            case 30:
                result = context.getResources().getString(R.string.Tran_log_AUTH_LOGIN_NUMBER_EXPIRED);
                break;
            case 31:
                result = context.getResources().getString(R.string.Tran_log_UNLOCK_DOOR_JAM);
                break;
            case 32:
                result = context.getResources().getString(R.string.Tran_log_LOCK_DOOR_JAM);
                break;
            // Code 33 is matched so it gives an empty text, the same result as an unknown code.
            case 33:
                result = "";
                break;
            case 48:
                result = context.getResources().getString(R.string.Tran_log_OverPassage);
                break;
            case 53:
                result = context.getResources().getString(R.string.Tran_log_DeleteByLock);
                break;
            case 54:
                result = context.getResources().getString(R.string.Tran_log_Suspend);
                break;
            case 55:
                result = context.getResources().getString(R.string.Tran_log_Restore);
                break;
            case 56:
                result = context.getResources().getString(R.string.Tran_log_DeleteNM);
                break;
            case 57:
                result = context.getResources().getString(R.string.Tran_log_delete_all);
                break;
            case 63:
                result = context.getResources().getString(R.string.Tran_log_FW_upgrade);
                break;
            case 64:
                result = context.getResources().getString(R.string.Tran_log_Unlock_Door);
                break;
            case 65:
                result = context.getResources().getString(R.string.Tran_log_PassPord_IPA);
                break;
            case 66:
                result = context.getResources().getString(R.string.Tran_log_Client_Auth_Fail);
                break;
            case 67:
                result = context.getResources().getString(R.string.Tran_log_PassPord_IPA_Fail);
                break;
            case 74:
                result = context.getResources().getString(R.string.Tran_log_Unlock_Door);
                break;
            case 76:
                result = context.getResources().getString(R.string.Tran_log_GuestcodeUnlock);
                break;
            case 77:
                result = context.getResources().getString(R.string.Tran_log_GuescodeRegistered);
                break;
            case 78:
                result = context.getResources().getString(R.string.Tran_log_GuestcodeCleared);
                break;
            case 79:
                result = context.getResources().getString(R.string.Tran_log_GuestcodePrefixSset);
                break;
            case 9: //Update Door Code
                result = context.getResources().getString(R.string.Tran_log_Update_Door);
                break;
            case 82: //unlock door in mechanical way
                result = context.getResources().getString(R.string.Tran_log_Mechanical_Unlock);
                break;
            case 83: //lock door in mechanical way
                result = context.getResources().getString(R.string.Tran_log_Mechanical_lock);
                break;
            case 84: //lock door by 1 button
                result = context.getResources().getString(R.string.Tran_log_one_tap_lock);
                break;
            case 85: //REM 1 unlock
                result = context.getResources().getString(R.string.Tran_log_REM_1_UNLOCK);
                break;
            case 86: //REM 2 fire alarm
                result = context.getResources().getString(R.string.Tran_log_REM_2_FIRE_ALARM);
                break;
            case 87:  //REM 2 fire cancel
                result = context.getResources().getString(R.string.Tran_log_REM_2_FIRE_CANCEL);
                break;
            case 88: //TIMED AUTO LOCK
                result = context.getResources().getString(R.string.Tran_log_TIMED_AUTO_LOCK);
                break;
            case 89: //LOW BAT SKIP MOTOR
                result = context.getResources().getString(R.string.Tran_log_UNLOCK_DOOR_LOW_BAT_SKIP_MOTOR);
                break;
            case 90: //LOW BAT SKIP MOTOR
                result = context.getResources().getString(R.string.Tran_log_LOCK_DOOR_LOW_BAT_SKIP_MOTOR);
                break;
            case 91: //ONE BUTTON LOCKING
                result = context.getResources().getString(R.string.Tran_log_ONE_BUTTON_LOCKING);
                break;
            case 92: //PASSWORD_GUESTCODE_DISABLE_PREFIX
                result = context.getResources().getString(R.string.Tran_log_PASSWORD_GUESTCODE_DISABLE_PREFIX);
                break;
            case 93: //KEY_EVENT_PASSWORD, PASSWORD_DELETE_SUB_MASTER_CODE
                result = context.getResources().getString(R.string.Tran_log_PASSWORD_DELETE_SUB_MASTER_CODE);
                break;
            case 94: //KEY_EVENT_PASSWORD, PASSWORD_SET_MASTER_CODE
                result = context.getResources().getString(R.string.Tran_log_SET_MASTER_CODE);
                break;
            case 95: //KEY_EVENT_PASSWORD, PASSWORD_SET_SUB_MASTER_CODE
                result = context.getResources().getString(R.string.Tran_log_SET_SUB_MASTER_CODE);
                break;
            case 97: //REMOTE_UNLOCK_DOOR
                result = context.getResources().getString(R.string.remote_unlocking);
                break;
            case 98:
            case 101:
            case 102:
                result = context.getResources().getString(R.string.Tran_log_IPA_Client_Added);
                break;
            case 99: //REMOTE_DELETE_LOG_E
                result = context.getResources().getString(R.string.remote_delete);
                break;
            case 100: //REMOTE_LOCK_DOOR
                result = context.getResources().getString(R.string.Tran_log_REMOTE_LOCK_DOOR);
                break;
            case 112:  // Lock down
                result = context.getResources().getString(R.string.log_lockdown);
                break;
            case 113:  // Code free on
                result = context.getResources().getString(R.string.codefree_on);
                break;
            case 114:  // Code free off
                result = context.getResources().getString(R.string.codefree_off);
                break;
            case 115: // REM Sensor Lock
                // Codes 115 to 122 fill a sensor number into one template, counting up from 115:
                // 115 gives "1", 118 gives "4" and 122 gives "8".
                result = String.format(context.getString(R.string.log_rem_senser), "1");
                break;
            case 116: // REM Sensor Lock
                result = String.format(context.getString(R.string.log_rem_senser), "2");
                break;
            case 117: // REM Sensor Lock
                result = String.format(context.getString(R.string.log_rem_senser), "3");
                break;
            case 118: // REM Sensor Lock
                result = String.format(context.getString(R.string.log_rem_senser), "4");
                break;
            case 119: // REM Sensor Lock
                result = String.format(context.getString(R.string.log_rem_senser), "5");
                break;
            case 120: // REM Sensor Lock
                result = String.format(context.getString(R.string.log_rem_senser), "6");
                break;
            case 121: // REM Sensor Lock
                result = String.format(context.getString(R.string.log_rem_senser), "7");
                break;
            case 122: // REM Sensor Lock
                result = String.format(context.getString(R.string.log_rem_senser), "8");
                break;
            case 123:  // cancel Lock down
                result = context.getResources().getString(R.string.log_cancel_lockdown);
                break;
            case 124: // REM Sensor release
                // Codes 124 to 127 do the same for a released sensor, with 124 giving "1" and 127
                // giving "4". Code 123, between the two ranges, is a separate cancel message.
                result = String.format(context.getString(R.string.log_rem_sense_release), "1");
                break;
            case 125: // REM Sensor release
                result = String.format(context.getString(R.string.log_rem_sense_release), "2");
                break;
            case 126: // REM Sensor release
                result = String.format(context.getString(R.string.log_rem_sense_release), "3");
                break;
            case 127: // REM Sensor release
                result = String.format(context.getString(R.string.log_rem_sense_release), "4");
                break;
            // op_code is an int, so values above 127 such as 255 and 129 can match here, unlike in
            // NoNameLog, whose byte argument cannot hold them.
            case 255:
                result = context.getResources().getString(R.string.OTA_Tran_log_Delete);
                break;
            case 129:
                // This text is fixed in code rather than taken from the resources, so it is not
                // translated.
                result = "Reboot";
                break;
            // Codes 60 and 75 share the unlock-by-code template, and the label inserted into it
            // depends on the kind of code.
            case 60:
            case 75:
                if (isNetCode) {
                    result = String.format(context.getString(R.string.Tran_log_NetCodeUnlock),
                            context.getString(R.string.NetCode));//NetCode
                } else {
                    result = String.format(context.getString(R.string.Tran_log_NetCodeUnlock),
                            context.getString(R.string.VariCode));
                }


                // A KiCode of exactly "kic" replaces whichever label was chosen above, so it takes
                // precedence over isNetCode.
                if (KiCode.equals("kic"))
                    result = String.format(context.getString(R.string.Tran_log_NetCodeUnlock),
                            context.getString(R.string.TAD_Code_Choose));//TAD Code
                break;
            // Chooses the label the same way as codes 60 and 75, but with the block template.
            case 61:
                if (isNetCode) {
                    result = String.format(context.getString(R.string.Tran_log_NetCodeBlock),
                            context.getString(R.string.NetCode));//NetCode
                } else {
                    result = String.format(context.getString(R.string.Tran_log_NetCodeBlock),
                            context.getString(R.string.VariCode));
                }


                if (KiCode.equals("kic"))
                    result = String.format(context.getString(R.string.Tran_log_NetCodeBlock),
                            context.getString(R.string.TAD_Code_Choose));//TAD Code
                break;

            default:
                // Unknown codes leave result at its initial "".
                break;
        }
        return result;
    }

    /**
     * Gives fixed names to codes 74 and 64, blanks the name for the listed event codes, and
     * returns disName unchanged for anything else. OP_Code is a signed byte holding -128 to 127,
     * so every code compared here fits. An unsigned value such as 255 arrives as -1, matches
     * nothing and keeps disName.
     */
    public static String NoNameLog(byte OP_Code, String disName) {
        //Add missed name here
        if (OP_Code == 74) {
            // Code 74, which PrintEvent shows as an unlock, gets this fixed name whatever disName
            // held.
            disName = "Master Code";
        } else if (OP_Code == 64) {
            // Likewise code 64, another code that PrintEvent shows with the same unlock text as
            // code 1.
            disName = "Sub-Master Code";
        } else if (OP_Code == 17 || OP_Code == 30 || OP_Code == 31 || OP_Code == 32 || OP_Code == 18 ||
                OP_Code == 19 || OP_Code == 22 || OP_Code == 26 || OP_Code == 57 || OP_Code == 66 ||
                OP_Code == 67 || OP_Code == 68 || OP_Code == 69 || OP_Code == 70 || OP_Code == 72 ||
                OP_Code == 73 || OP_Code == 75 || OP_Code == 76 || OP_Code == 77 || OP_Code == 78 ||
                OP_Code == 79 ||
                OP_Code == 82 || OP_Code == 83 || OP_Code == 84 ||
                OP_Code == 85 || OP_Code == 86 || OP_Code == 87 ||
                OP_Code == 88 || OP_Code == 89 || OP_Code == 90 ||
                OP_Code == 91 || OP_Code == 92 ||
                OP_Code == 94 || OP_Code == 95 ||
                OP_Code == 112 || OP_Code == 115 || OP_Code == 116 ||
                OP_Code == 117 || OP_Code == 118 || OP_Code == 119 ||
                OP_Code == 120 || OP_Code == 121 || OP_Code == 122 ||
                OP_Code == 123 || OP_Code == 124 || OP_Code == 125 ||
                OP_Code == 126 || OP_Code == 127) {
            // For these codes, such as mechanical locking, sensor events and lockdown, no name is
            // shown. Even a null disName comes back as "".
            disName = "";
        }
        // Codes in neither group, for example 1 or 93, return disName as passed, including null.
        return disName;
    }
}
