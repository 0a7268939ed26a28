/*
 * Applies a suspend, resume or delete choice to a device's clients by setting flags in
 * tbClientList and tbDeviceList, sending wifi commands and, in the cloud-centric path, posting
 * each remaining client to the server. IsSuspend "0" and "1" are stored as the new SuspendFlag
 * value, and "2" selects the delete branch. AssignDelSuspend treats every client alike.
 * AssignDelSuspend_CloudCentric first lets AssignDelSuspend_non_phone_Client flag and command the
 * clients whose IsCard is not 'M' or 'O', then sends one server call per remaining client, each on
 * its own thread. These paths report back by posting CoreDB.RefreshUI events to
 * MyApp.handler_event_UI.
 */
package com.melrato.quaretor.QuaretorActivity_folder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;

import com.melrato.quaretor.cloud_centric.API_Delete_Client;
import com.melrato.quaretor.cloud_centric.API_Suspend_Client;
import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_DeleteClient;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.Check_Wifi;
import nfc.api.general_fun.String_Byte;

/**
 * Has no fields, since each call builds its own ContentValues, cursors and Wifi_Sync, so any
 * instance works the same, as the new QuaretorActivity_sub() calls below rely on.
 */
public class QuaretorActivity_sub {
    public QuaretorActivity_sub(){

    }
    /**
     * With "0" or "1", matching clients get that SuspendFlag and a pending SuspendSync. Any other
     * value except "2" skips the client update but still flags the device and resends. "2" marks
     * every client except the admin and the SN_Str '0000' row as deleted. Both branches send one
     * wifi command per selected client and end with a Client_Refresh event. IsSuspend must not be
     * null, because equals is called on it.
     */
    public void AssignDelSuspend(String IsSuspend, String DID_Str,Context context)
    {
        ContentValues values = new ContentValues();
        if (!IsSuspend.equals("2"))
        {
            // 1. write db - "SuspendFlag", IsSuspend/"SuspendSync", p.1
            CoreDB.Null_dataA_temp();
            values.put("SuspendFlag", IsSuspend);
            values.put("SuspendSync", "1");
            // The SuspendFlag and SuspendSync conditions skip clients already at the target flag
            // or already waiting for sync, so a second call with "1" updates no row, yet the loop
            // below still resends to every pending client.
            if (IsSuspend.equals("0"))
                Infos.singleton().W_db_Open("Update","DID_Str= ?"+" and SN_Str<>'0000' and ClientStatus='1' and (SuspendFlag is null or SuspendFlag <>'0') and (SuspendSync is null or SuspendSync<>'1') ", new String[]{DID_Str}, context, false, values, "tbClientList");
            else if (IsSuspend.equals("1"))
                Infos.singleton().W_db_Open("Update","DID_Str= ?"+" and SN_Str<>'0000' and ClientStatus='1' and (SuspendFlag is null or SuspendFlag <>'1') and (SuspendSync is null or SuspendSync<>'1') ", new String[]{DID_Str}, context, false, values, "tbClientList");
            // 2. write db - "SuspendSync", p.2
            values.clear();
            values.put("SuspendSync", "1");
            // The device row is flagged even when no client row changed.
            Infos.singleton().W_db_Open("Update", "DID_Str= ? ", new String[]{DID_Str}, context, false, values, "tbDeviceList");
            // 3. wifi command - client suspend
            Wifi_Sync mWifi = new Wifi_Sync();
            // Selects every client of the device with SuspendSync '1', including ones left pending
            // by earlier calls. The value sent comes from getClientSuspend for each client, not
            // from IsSuspend.
            Cursor cc = Infos.singleton().W_db_Open("Run","select FID_Str from tbClientList where SuspendSync='1'"+" and DID_Str= ?", new String[]{DID_Str}, MyApp.mContext, true, null, "");
            cc.moveToFirst();
            // Walks the cursor from moveToFirst for getCount steps. An empty result skips the
            // loop, and a row with a null FID_Str sends nothing.
            for (int i = 0; i < cc.getCount(); i++) {
                String FID_Str = cc.getString(0);
                if (FID_Str != null) {
                    mWifi.Wifi_ClientSuspend(DID_Str,FID_Str, context,Infos.singleton().getClientSuspend(DID_Str,FID_Str));
                }
                cc.moveToNext();
            }
            cc.close();
        }
        else
        {
            // 1. clients other than the admin - ClientStatus = "D"/DeleteCheck=1 , p.1
            String FID_Str_admin = Infos.singleton().getFid();
            values.put("DeleteCheck", "1");
            values.put("ClientStatus","D");
            // Rows with SN_Str '0000' and the row holding the FID from getFid keep their status.
            // Under SQL null comparison, rows with a null SN_Str or FID_Str are not matched
            // either.
            Infos.singleton().W_db_Open("Update","DID_Str=? and SN_Str <>'0000' and FID_Str<> ?", new String[]{DID_Str,FID_Str_admin}, context, false, values, "tbClientList");
            // 2. inform NFC Apdu while connecting  ,p.2
            values.clear();
            values.put("NeedDel_Sync","1");
            Infos.singleton().W_db_Open("Update", "DID_Str= ? ", new String[]{DID_Str}, context, false, values, "tbDeviceList");
            // 3. wifi command - delete client
            Wifi_Sync mWifi = new Wifi_Sync();
            // Picks up every deleted client of the device, including ones marked by earlier calls,
            // so a repeated call resends their delete commands.
            Cursor cc = Infos.singleton().W_db_Open("Run","select FID_Str from tbClientList where DeleteCheck='1'"+" and ClientStatus= 'D' and DID_Str= ?", new String[]{DID_Str}, MyApp.mContext, true, null, "");
            cc.moveToFirst();
            for (int i = 0; i < cc.getCount(); i++) {
                String FID_Str = cc.getString(0);
                if (FID_Str != null) {
                    // A new ParamConvert is built for each client, and IsProtocol_07 for the
                    // device chooses Wifi_DeletClient2 over Wifi_DeletClient.
                    if(new ParamConvert(MyApp.mContext).IsProtocol_07(DID_Str))
                        mWifi.Wifi_DeletClient2(DID_Str, FID_Str, context);
                    else
                        mWifi.Wifi_DeletClient(DID_Str, FID_Str, context);
                    // Share OTA
                    byte[] AdminFID = String_Byte.HextoByteArray(FID_Str);
                    // Besides the wifi command, each deleted client gets a Request_DeleteClient
                    // queued in PendingRequestMaker. It is built from this client's FID bytes
                    // (passed as AdminFID), the value of getAddCommSN(DID_Str, 1) and the device's
                    // admin rolling number.
                    int commSN = Infos.singleton().getAddCommSN(DID_Str, 1);
                    int adminRollingNO = Infos.singleton().getAdminRollingNO(DID_Str);
                    Request_DeleteClient request = new Request_DeleteClient(context, DID_Str, AdminFID, commSN, adminRollingNO);
                    PendingRequestMaker.singleton(context).put(request);
                }
                cc.moveToNext();
            }
            cc.close();
        }
        // renew Client_Refresh UI
        CoreDB.RefreshUI Refresh = new CoreDB.RefreshUI("Client_Refresh",true);
        // Posted for both branches, after the cursor is closed.
        MyApp.handler_event_UI.post(Refresh);
    }

    /**
     * Writes nothing when the phone has no wifi connection and only shows an error dialog.
     * Otherwise the non-phone clients are handled locally, and each remaining client is sent to
     * the server from its own thread, so the method returns before any server reply.
     */
    public void AssignDelSuspend_CloudCentric(String IsSuspend, final String DID_Str, final Context context)
    {
        // check if phone wifi connected
        if(!Check_Wifi.isWifiConnected(MyApp.mContext)){
            a_CustomDialog dlg_wait = new a_CustomDialog(context);
            dlg_wait.show();
            dlg_wait.setTitleText(R.string.connection_failed);
            dlg_wait.setMessageText(R.string.check_network_availability);
            return;
        }
        ContentValues values = new ContentValues();
        if (!IsSuspend.equals("2"))
        {
            // 1. write db - "SuspendFlag", IsSuspend/"SuspendSync", p.2   // ------- phone client are suspended/deleted in AR process
            CoreDB.Null_dataA_temp();
            // 1.1 non-phone client
            int Count_Device = new QuaretorActivity_sub().AssignDelSuspend_non_phone_Client(IsSuspend, DID_Str, context);
            // 1.2 App_Bridge client only
            String Sql_Get_FID_Str = "";
            // Resume ("0") picks phone clients (IsCard 'M' or 'O') that are currently flagged as
            // suspended, and any other value picks those not flagged. Their local SuspendFlag is
            // not changed here.
            if (IsSuspend.equals("0"))
                Sql_Get_FID_Str = "select FID_Str from tbClientList where SuspendFlag is not null and SuspendFlag='1' and ClientStatus='1' and DID_Str= ?"
                        + " and IsCard is not null and (IsCard='M' or IsCard='O') "
                ;
            else
                Sql_Get_FID_Str = "select FID_Str from tbClientList where (SuspendFlag is null or SuspendFlag<>'1') and ClientStatus='1' and DID_Str= ?"
                        + " and IsCard is not null and (IsCard='M' or IsCard='O') "
                ;
            // Only the FID string is read from each row before its thread starts, so closing the
            // cursor after the loop does not affect the threads.
            final Cursor cc = Infos.singleton().W_db_Open("Run", Sql_Get_FID_Str, new String[]{DID_Str}, MyApp.mContext, true, null, "");
            // 2. reflect changes on server via post message
            final a_CustomDialog dlg_wait = new a_CustomDialog(context);
            cc.moveToFirst();
            // The wait dialog is shown only when a phone client will get a server call.
            if(cc.getCount()<=0){
                dlg_wait.dismiss();
            }else {
                dlg_wait.show();
                dlg_wait.setTitleText(R.string.please_wait);
                dlg_wait.setMessageText(R.string.please_wait);
            }
            for (int i = 0; i < cc.getCount(); i++) {
                final String FID_Str = cc.getString(0);
                if (FID_Str != null) {
                    // The server receives true only for "1", so "0" and any other value become
                    // false.
                    final boolean final_IsSuspend = IsSuspend.equals("1");
                    new Thread(){
                        @Override public void run() {
                            // The request runs off the calling thread, so a slow server does not
                            // block the caller.
                            String ret = API_Suspend_Client.SuspendClient_V2_Post(DID_Str,FID_Str,final_IsSuspend);
                            // Every thread dismisses the same dialog when its reply arrives, so
                            // with several clients the dialog closes at the first reply, not the
                            // last.
                            dlg_wait.dismiss();
                            // A reply of "Success", or one containing "NOT FOUND" or "You are not
                            // the admin", ends in an AddClient_Result event. Any other reply posts
                            // ConnectFail and returns. Each thread posts its own event, so three
                            // clients yield three events.
                            if(ret.equals("Success")){ // success
                                // O. need delete/suspend - not in used yet
                                // 1. suspend/restart client AND delete client both remove "delete request" from db
                                // 2. informed sync at main activity - not in used yet
                            }else if(ret.contains("NOT FOUND")){ // not found
                                ret = "NOT FOUND_"+Infos.singleton().getUserNameByFID(FID_Str);
                                // 1. remove "delete request" from db - not in used yet
                            }else if(ret.contains("You are not the admin")){
                                // 1. remove "delete request" from db - not in used yet
                            }else {
                                dlg_wait.dismiss();
                                // ConnectFail stands in for the result event of this client only,
                                // and the other threads still post theirs.
                                CoreDB.RefreshUI Refresh = new CoreDB.RefreshUI("ConnectFail",true);
                                MyApp.handler_event_UI.post(Refresh);
                                return;
                            }

                            // 1. post UI
                            CoreDB.RefreshUI Refresh = new CoreDB.RefreshUI("AddClient_Result",true);
                            MyApp.handler_event_UI.post(Refresh);
                        }
                    }.start();
                }
                cc.moveToNext();
            }
            cc.close();
        }
        else
        {
            // 1. delete local/non-phone client  // ------- phone client are suspended/deleted in AR process
            int Count_Device = new QuaretorActivity_sub().AssignDelSuspend_non_phone_Client(IsSuspend, DID_Str, context);
            // 2. reflect changes on server via post message
            String FID_Str_admin = Infos.singleton().getFid();
            // Non-phone clients were set to ClientStatus 'D' by the call above, so this status
            // filter leaves them out. Only clients still null, '1' or 'F', other than the admin
            // and SN_Str '0000', get a server delete.
            // Keep that call first.
            Cursor cc = Infos.singleton().W_db_Open("Run", "select FID_Str from tbClientList where (ClientStatus is null or ClientStatus= '1' or ClientStatus= 'F')"
                            + " and DID_Str= ? and (SN_Str is null or SN_Str<>'0000') and FID_Str<> ?",
                    new String[]{DID_Str, FID_Str_admin}, MyApp.mContext, true, null, "");

            cc.moveToFirst();
            final a_CustomDialog dlg_wait = new a_CustomDialog(context);
            // As in the suspend branch, the wait dialog appears only when at least one client will
            // get a server delete.
            if(cc.getCount()<=0){
                dlg_wait.dismiss();
            }else {
                dlg_wait.show();
                dlg_wait.setTitleText(R.string.please_wait);
                dlg_wait.setMessageText(R.string.please_wait);
            }
            for (int i = 0; i < cc.getCount(); i++) {
                final String FID_Str = cc.getString(0);
                if (FID_Str != null) {
                    new Thread(){
                        @Override public void run() {
                            // The loop does not wait for these threads, so replies for different
                            // clients may arrive in any order.
                            String ret = API_Delete_Client.DeleteClient_V2_Post(DID_Str,FID_Str); // delete
                            dlg_wait.dismiss();
                            if(ret.equals("Success")) { // success
                                // O. need delete/suspend - done in place
                                // 1. suspend/restart client AND delete client both remove "delete request" from db
                                int ar_timestamp = Infos.singleton().getAR_TimeStamp(DID_Str, FID_Str, "tbDeleteList");
                                // On success, the AR timestamp stored in tbDeleteList for this
                                // client, the device's admin rolling number and request code "17"
                                // are appended as a new tbWifi_Request row. The other reply kinds
                                // add no row.
                                Infos.singleton().append_tbWifi_Request(DID_Str, FID_Str, 0, "17", Infos.singleton().getAdminRollingNO(DID_Str), ar_timestamp, 0L, null, "", "", "", null, 0L, 0L, "tbWifi_Request");
                                // 2. informed sync at main activity - not in used yet
                            }else if(ret.contains("NOT FOUND")){ // not found
                                ret = "NOT FOUND_"+Infos.singleton().getUserNameByFID(FID_Str);
                                // 1. remove "delete request" from db - not in used yet
                            }else if(ret.contains("You are not the admin")){
                                // 1. remove "delete request" from db - not in used yet
                            }else {
                                // 1. close waiting dialog
                                dlg_wait.dismiss();
                                // 1.1 error dialog
                                CoreDB.RefreshUI Refresh = new CoreDB.RefreshUI("ConnectFail",true);
                                MyApp.handler_event_UI.post(Refresh);

                                return;
                            }
                            // 1. post UI
                            CoreDB.RefreshUI Refresh = new CoreDB.RefreshUI("AddClient_Result",true);
                            MyApp.handler_event_UI.post(Refresh);
                        }
                    }.start();
                }
                cc.moveToNext();
            }
            cc.close();
        }
    }

    /**
     * Returns how many non-phone clients were selected for a wifi command.
     */
    public int AssignDelSuspend_non_phone_Client(String IsSuspend, String DID_Str,Context context){
        // Set from the cursor's row count in either branch, which includes clients left pending by
        // earlier calls and rows whose FID_Str is null.
        int Count_Devicce = 0;
        ContentValues values = new ContentValues();
        if (!IsSuspend.equals("2"))
        {
            // 1. write db - "SuspendFlag", IsSuspend/"SuspendSync", p.1
            CoreDB.Null_dataA_temp();
            values.put("SuspendFlag", IsSuspend);
            values.put("SuspendSync", "1");
            // Unlike AssignDelSuspend, a pending SuspendSync does not block this update. The
            // IsCard test is not true for a null IsCard under SQL null comparison, so such clients
            // are neither updated nor selected below.
            if (IsSuspend.equals("0"))
                Infos.singleton().W_db_Open("Update","DID_Str= ?"+" and SN_Str<>'0000' and ClientStatus='1'  and (IsCard<>'M' and IsCard<>'O')  and (SuspendFlag is null or SuspendFlag <>'0') ", new String[]{DID_Str}, context, false, values, "tbClientList");
            else if (IsSuspend.equals("1"))
                Infos.singleton().W_db_Open("Update","DID_Str= ?"+" and SN_Str<>'0000' and ClientStatus='1'  and (IsCard<>'M' and IsCard<>'O')  and (SuspendFlag is null or SuspendFlag <>'1') ", new String[]{DID_Str}, context, false, values, "tbClientList");
            // 2. wifi command - client suspend
            Wifi_Sync mWifi = new Wifi_Sync();
            Cursor cc = Infos.singleton().W_db_Open("Run","select FID_Str from tbClientList where SuspendSync='1'"+" and DID_Str= ? and (IsCard<>'M' and IsCard<>'O') ", new String[]{DID_Str}, MyApp.mContext, true, null, "");
            cc.moveToFirst();
            // 2.1 write db - "SuspendSync", p.2   // ------- phone client are suspended/deleted in AR process
            Count_Devicce = cc.getCount();
            // The device row gets SuspendSync only when at least one non-phone client is pending,
            // so a device with only phone clients stays unflagged.
            if(cc.getCount()>0){
                values.clear();
                values.put("SuspendSync", "1");
                Infos.singleton().W_db_Open("Update", "DID_Str= ? ", new String[]{DID_Str}, context, false, values, "tbDeviceList");
            }
            // 2.2 send suspend command per client
            for (int i = 0; i < cc.getCount(); i++) {
                String FID_Str = cc.getString(0);
                if (FID_Str != null) {
                    mWifi.Wifi_ClientSuspend(DID_Str,FID_Str, context,Infos.singleton().getClientSuspend(DID_Str,FID_Str));
                }
                cc.moveToNext();
            }
            cc.close();
        }
        else
        {
            // 1. clients other than the admin - ClientStatus = "D"/DeleteCheck=1
            String FID_Str_admin = Infos.singleton().getFid();
            values.put("DeleteCheck", "1");
            values.put("ClientStatus","D");
            // Same exclusions as in AssignDelSuspend plus the IsCard filter. Phone clients and
            // rows with a null IsCard keep their old status, which is what lets the status filter
            // in AssignDelSuspend_CloudCentric pick them up.
            Infos.singleton().W_db_Open("Update","DID_Str=? and SN_Str <>'0000' and (IsCard<>'M' and IsCard<>'O') and FID_Str<> ?", new String[]{DID_Str,FID_Str_admin}, context, false, values, "tbClientList");
            // 2. wifi command - delete client
            Wifi_Sync mWifi = new Wifi_Sync();
            Cursor cc = Infos.singleton().W_db_Open("Run","select FID_Str from tbClientList where DeleteCheck='1' and (IsCard<>'M' and IsCard<>'O')"+" and ClientStatus= 'D' and DID_Str= ?", new String[]{DID_Str}, MyApp.mContext, true, null, "");
            cc.moveToFirst();
            // 2.1 inform NFC Apdu while connecting  ,p.2
            Count_Devicce = cc.getCount();
            // NeedDel_Sync is set only when at least one non-phone client is selected for delete.
            if(cc.getCount()>0){
                values.clear();
                values.put("NeedDel_Sync","1");
                Infos.singleton().W_db_Open("Update", "DID_Str= ? ", new String[]{DID_Str}, context, false, values, "tbDeviceList");
            }
            // 2.2 send delete command per client
            for (int i = 0; i < cc.getCount(); i++) {
                String FID_Str = cc.getString(0);
                if (FID_Str != null) {
                    // Each client is handled as in AssignDelSuspend: the protocol check picks the
                    // wifi delete command, then a Request_DeleteClient is queued.
                    if(new ParamConvert(MyApp.mContext).IsProtocol_07(DID_Str))
                        mWifi.Wifi_DeletClient2(DID_Str, FID_Str, context);
                    else
                        mWifi.Wifi_DeletClient(DID_Str, FID_Str, context);
                    // Share OTA
                    byte[] AdminFID = String_Byte.HextoByteArray(FID_Str);
                    int commSN = Infos.singleton().getAddCommSN(DID_Str, 1);
                    int adminRollingNO = Infos.singleton().getAdminRollingNO(DID_Str);
                    Request_DeleteClient request = new Request_DeleteClient(context, DID_Str, AdminFID, commSN, adminRollingNO);
                    PendingRequestMaker.singleton(context).put(request);
                }
                cc.moveToNext();
            }
            cc.close();
        }
        // renew Client_Refresh UI
        CoreDB.RefreshUI Refresh = new CoreDB.RefreshUI("Client_Refresh",true);
        MyApp.handler_event_UI.post(Refresh);
        // Example: three pending non-phone clients plus one row with a null FID_Str return 4 while
        // only 3 commands are sent.
        return Count_Devicce;
    }

    /**
     * Acts only while IsSetAdmin reports false. Rows with SN_Str '0000' or '00' get Administrator
     * '1' and every other row with a non-null SN_Str gets 'Y'. A null SN_Str matches neither
     * condition, so that row keeps its value.
     */
    public void SetAdministrator()
    {
        if(!Infos.singleton().IsSetAdmin())
        {
            ContentValues values = new ContentValues();
            values.put("Administrator", "1");
            Infos.singleton().W_db_Open("Update","SN_Str=? or SN_Str=? ", new String[]{"0000","00"}, MyApp.mContext, false, values, "tbClientList");
            values.clear();
            values.put("Administrator", "Y");
            Infos.singleton().W_db_Open("Update","SN_Str<>? and SN_Str<>? ", new String[]{"0000","00"}, MyApp.mContext, false, values, "tbClientList");
        }
    }

    public void SetWifiParam(String DID_Str,Context context){
        // Reads the device's own DID_Str back from tbDeviceList, so CheckWifi_Param runs once per
        // matching row: not at all when the device is not listed, and more than once if it is
        // listed twice.
        Cursor cursor_4wifiParam = Infos.singleton().W_db_Open("Run", "select DID_Str from tbDeviceList where DID_Str= ?", new String[]{DID_Str}, context, true, null, "");
        cursor_4wifiParam.moveToFirst();
        for(int ii=0;ii<cursor_4wifiParam.getCount();ii++){
            String DID_Str_Ex = cursor_4wifiParam.getString(0);
            a_API_SetProperty.CheckWifi_Param(DID_Str_Ex,context);
            cursor_4wifiParam.moveToNext();
        }
        cursor_4wifiParam.close();
    }
}
