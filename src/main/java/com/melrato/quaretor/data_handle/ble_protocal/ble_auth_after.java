/*
 * Reacts to four session outcomes: an expired login, a client removed by an administrator, the
 * final auth-finish message, and a device ID that does not match. The methods share static state
 * in GlobalVar and BLE_UpdateData. Depending on the case, a method queues an outgoing packet in
 * GlobalVar.Transfer_byte, closes the connection, or clears state and refreshes the UI.
 */
package com.melrato.quaretor.data_handle.ble_protocal;

import android.content.Context;

import com.melrato.quaretor.ByteWrape;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.data_handle.Auth_data;
import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.quaretor.tabpage.fragment_handle.Fragment_Denounce;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.ota.OTA_Data_Process;

public class ble_auth_after {
    public ble_auth_after() {
    }

    /**
     * login expired: show message, wait, then restart preparation
     */
    public void login_expire() {
        BLE_UpdateData.Show_Msg(53);
        // ActMode and goFlow are cleared before the pause, so no step is active while the message
        // is shown. The sleep then blocks whichever thread called this for 3 seconds before
        // preparation restarts.
        GlobalVar.ActMode = "";
        GlobalVar.goFlow= false;
        try {
            Thread.sleep(3000);
        } catch (Exception e) {
            new LogException(e, "login_expire");
        }
        OTA_Data_Process.Re_StartPrepare(true, MyApp.mContext);
    }

    /**
     * 此bipass的客戶端被刪除(被admin)
     */
    public void Denounced(byte[] ResponseIN, Context context) {
        BLE_UpdateData.Show_Msg(50);
        GlobalVar.ErrorStatus = "Delete_Client";
        // Further update messages are stopped and pending return status is cleared before the UI
        // reacts. On the HomeLock page a refresh event is posted to the UI handler; on any other
        // page, or when ListPage is null, the denounce fragment logic runs directly.
        BLE_UpdateData.goUpdateMsg = false;
        BLE_UpdateData.ClearReturnStatus();
        if(MyApp.ListPage!=null
                && MyApp.ListPage.equals("HomeLock")){
            CoreDB.RefreshUI event = new CoreDB.RefreshUI("Unlock_Refresh",true);
            MyApp.handler_event_UI.post(event);
        }else {
            Fragment_Denounce fd = new Fragment_Denounce();
            fd.Denounce_DID();
        }

    }

    public void Denounced_Client(Context context) {
        // ble_Done is set before the connection is closed. Here the close passes true, while
        // Auth_Finish closes with false.
        GlobalVar.ble_Done = true;
        BLE_UpdateData.Show_Msg(50);
        GlobalVar.ErrorStatus = "Delete_Client";
        BLE_UpdateData.CloseConnect_Msg(3,true, context);
        BLE_UpdateData.goUpdateMsg = false;
        BLE_UpdateData.ClearReturnStatus();
    }

    /**
     * shake hand最後一消息 disconnect
     * AuthFinish
     */
    public void Auth_Finish(byte[] AuthCode, byte[] DID_Byte,Context context){
        byte[] SendFinalData = null;
        // The stored user name is fitted to 16 bytes by String_Byte.GetString and then trimmed
        // before it goes into the finish code.
        String User_Name = String_Byte.GetString(Infos.singleton().getUserName(), 16).trim();
        try {
            SendFinalData = Auth_data.AuthFinishCode( GlobalVar.ActionCode_lock, AuthCode, User_Name, DID_Byte, 0, context);
        } catch (Exception e) {
            // A failure is only logged, so SendFinalData can still be null when it reaches
            // BLE_Send below.
            new LogException(e, "Auth_Finish");
        }
        GlobalVar.ActMode = "AuthFinish";
        GlobalVar.Transfer_byte = ByteWrape.BLE_Send(SendFinalData);
        BLE_UpdateData.CloseConnect_Msg(3,false, context);
    }

    /**
     * wrong did
     */
    public void WrongDID(){
        PureControl st = PureControl.getInstance( MyApp.mContext );
        // Clears state through the PureControl singleton with the label Wrong DID, then resets
        // return status.
        st.AllClear("Wrong DID");
        BLE_UpdateData.ClearReturnStatus();
    }
}
