/*
 * Pulls one lock client's backup record from the server, selected by DID and FID, and reconciles
 * it with the local tables tbClientList, tbAccessRight, tbAccessRight_4byte, tbDeleteList and
 * tbDeviceList. Get_BPSClient compares each property's modified_in_millis from the server with the
 * sequence numbers stored locally in seconds. Plain request types end by posting a report through
 * API_ReportServer, and event types apply only the newer properties locally. Add, conflict and any
 * event that changed something then rewrite the client row and its access-right bytes. Inside this
 * class it is reached only through GetBPSClient_V2_Post, either as a Runnable that starts a thread
 * and drops the result, or as a static method that blocks on a worker thread for the returned
 * string.
 */
package com.melrato.quaretor.cloud_centric;

import android.content.ContentValues;

import quaretor.server.xml.ParamConvert;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;
import com.melrato.keybutler.util.process_handle.ProcessPriorityThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nfc.api.API_General_Fun;
import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;

public class API_GetBPSClient extends Base {

    public API_GetBPSClient() {
        super();
    }

    /**
     * Returns null when a report was dispatched or nothing newer was found. Returns an empty
     * string when anything in the success-path parsing throws, and otherwise the status message of
     * the GET. getType picks the path: "update", "suspend", "restore" and "delete" only report,
     * "add" and "conflict" rewrite the client, and the "event_" variants apply single property
     * changes first.
     */
    private String Get_BPSClient(String DID_Str, String FID_Str, String getType) {

        String token = Infos.singleton().getToken();
        // The two serialize flags ask for the account object and the property_infos array, and the
        // parsing below reads both of them.
        String URL = "/api/backup/bpsclient/?lock__DID="+DID_Str+"&account__FID="+FID_Str+"&serialize_account=True&serialize_property_infos=True";

        Https.SimpleHttpResponse simpleHttpResponse =this.get(URL,token);
        /*
         *  get (URL) to server. It will response success or fail.
         */
        Result result =  dumpResult(simpleHttpResponse,200);
        // The local SN string for this client is read before any local change. It later decides
        // whether the server's DID_FID_SN calls for a full rebuild and whether a NOT FOUND
        // response leads to a local delete.
        String Temp_SN =  Infos.singleton().getSN_Str_Client(DID_Str, FID_Str);

        if(result == Result.SUCCESS){

            try{
                JsonObject meJsonObject = Json.toJsonObject(simpleHttpResponse.data);
                JsonArray results_array = null;
                if(meJsonObject!=null){
                    // A null parse leaves results_array null, which skips all processing but still
                    // posts the UI refresh. A body without "results" throws here and returns an
                    // empty string.
                    results_array = meJsonObject.get("results").getAsJsonArray();
                }

                // The device-wide sequence number is compared at the end so that tbDeviceList only
                // moves forward.
                int DeviceSN = Infos.singleton().getCommSN(DID_Str);
                // Local values are kept in seconds and scaled to milliseconds to match
                // modified_in_millis. The cast to long happens before the multiply, so
                // 1,700,000,000 * 1000 = 1,700,000,000,000 does not overflow int.
                long ClientSN = (long)Infos.singleton().getClientSeqNObyFID(DID_Str, FID_Str)*1000;
                long AR_TimeStamp_Client = (long)Infos.singleton().getAR_TimeStamp_Admin(DID_Str, FID_Str)*1000;

                // Only a single matching record is processed. Zero or several records fall through
                // to the UI refresh and the status message.
                if (results_array!= null && results_array.size() == 1){
                    JsonObject json= results_array.get(0).getAsJsonObject();
                    boolean Update_Flag = false;

                    JsonArray property_infos = json.get("property_infos").getAsJsonArray();
                    JsonObject Temp_property_infos;
                    // s_AR_Timestamp collects the largest modified_in_millis seen by event types.
                    // state_Timestamp keeps the millis of the last scanned property whose name
                    // contains "state", and the delete report sends it.
                    long CommSeq_SN = 0,AR_Timestamp = 0, s_AR_Timestamp = 0, state_Timestamp=0;
                    int SN = 0;

                    /*
                     *  if client parameters has been changed in server, get the latest sn and timestamp for action type.
                     *  if client parameters has not been changed, update sn with latest comminiucation time and upadte
                     *  client DB status
                     */
                    if(property_infos != null && property_infos.size()>0){
                        s_AR_Timestamp = 0;
                        for (int i =0 ; i<property_infos.size();i++){
                            Temp_property_infos = property_infos.get(i).getAsJsonObject();
                            // toString keeps the JSON quotes around the name, so only contains()
                            // tests against it can match.
                            String property_name = Temp_property_infos.get("property_name").toString();
                            // After the loop, CommSeq_SN holds the millis of the property that
                            // ended the scan, or of the last one. The add case compares it with
                            // ClientSN.
                            CommSeq_SN = Temp_property_infos.get("modified_in_millis").getAsLong();

                            // This is recorded before the break test, so a "delete" request that
                            // stops at the state property still reports that property's time.
                            if (property_name.contains("state")){
                                state_Timestamp = Temp_property_infos.get("modified_in_millis").getAsLong();
                            }

                            // the property matching a plain request type ends the scan
                            if (getType.equals("update") && property_name.contains("dec_access_right") ||
                                    (getType.equals("suspend") || getType.equals("restore")) && property_name.contains("is_suspended") ||
                                    (getType.equals("delete") || getType.equals("add")) && property_name.contains("state")){
                                // Event types never take this break because every test above uses
                                // equals on a plain name, so they scan all properties.
                                break;
                            }

                            /*
                             * Receive events with timestamp for execute sequence. Only event types are handled from here
                             */
                            if (getType.contains("event")){
                                // A running maximum is kept because each property carries its own
                                // modified_in_millis.
                                if (CommSeq_SN> s_AR_Timestamp){
                                    s_AR_Timestamp = CommSeq_SN;
                                }

                                AR_Timestamp = CommSeq_SN;
                                // SN is the timestamp in seconds, the unit used by the CommSeq_SN
                                // and AR_TimeStamp columns. For example, 1,700,000,005,123 ms
                                // gives 1,700,000,005.
                                SN = (int)(AR_Timestamp/1000);
                                // A JSON boolean true prints as true without quotes, so only a
                                // real boolean sets these flags. A JSON string "true" prints with
                                // quotes and reads as false.
                                boolean SuspendFlag = json.get("is_suspended").toString().equals("true") ? true : false;
                                boolean RegisterFlag = json.get("is_registered").toString().equals("true") ? true : false;
                                boolean s_laSync = Temp_property_infos.get("require_sync_to_lock").toString().equals("true") ? true : false;
                                boolean u_laSync = Temp_property_infos.get("require_sync_to_user").toString().equals("true") ? true : false;

                                if (getType.equals("event_delete") && property_name.contains("state")){
                                    // Only newer deletions are recorded. HAndleDelete_fromDelete
                                    // stamps tbDeleteList but leaves the client rows, and
                                    // Update_Flag sends the flow on to rewrite the client from the
                                    // server record.
                                    if(AR_Timestamp> ClientSN){ // update sn only
                                        HAndleDelete_fromDelete(DID_Str, FID_Str, SN);
                                        Update_Flag = true;
                                    }
                                }else if ((getType.equals("event_suspend") || getType.equals("event_restore")) && property_name.contains("is_suspended")){
                                    if(AR_Timestamp> ClientSN){
                                        ContentValues args_s = new ContentValues();
                                        // The sync flag is written only when the property requires
                                        // sync to both lock and user; otherwise the column keeps
                                        // its value.
                                        if(s_laSync && u_laSync){args_s.put("SuspendSync", "1");}
                                        if(SuspendFlag){
                                            args_s.put("SuspendFlag", "1");
                                        }else{
                                            args_s.put("SuspendFlag", "0");
                                        }
                                        args_s.put("CommSeq_SN",SN);
                                        // One update writes the suspend flag, the optional sync
                                        // flag and the new sequence number together for this DID
                                        // and FID pair.
                                        Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str,FID_Str}, MyApp.mContext,false,args_s,"tbClientList");
                                        LogShow.Log_Show("**ServerLog**Sequence", "Suspend / Resotre " + Integer.toString(SN));
                                        Update_Flag = true;
                                    }
                                }else if(getType.equals("event_update") && property_name.contains("dec_access_right")){
                                    // The access right is gated on its own timestamp, separate
                                    // from the sequence check below, so either write can happen
                                    // without the other.
                                    if(AR_Timestamp > AR_TimeStamp_Client){
                                        ContentValues args_u = new ContentValues();
                                        if(s_laSync && u_laSync){args_u.put("AccessSync", "1");}
                                        args_u.put("AR_TimeStamp", SN);
                                        Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str,FID_Str}, MyApp.mContext,false,args_u,"tbClientList");
                                        Update_Flag = true;
                                    }
                                    // This sequence-only write does not set Update_Flag, so on its
                                    // own it does not lead to the client rewrite.
                                    if(AR_Timestamp> ClientSN){ // update sn only
                                        ContentValues args_s = new ContentValues();
                                        args_s.put("CommSeq_SN",SN);
                                        Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str,FID_Str}, MyApp.mContext,false,args_s,"tbClientList");
                                        LogShow.Log_Show("**ServerLog**Sequence", "AR Update " + Integer.toString(SN));
                                    }

                                }else if (getType.equals("event_add") && (property_name.contains("state"))){
                                    if (AR_Timestamp > ClientSN){
                                        // On a newer add, the whole local client is removed first.
                                        // Temp_SN is then read again so the SN comparison below
                                        // sees the state after deletion instead of the earlier
                                        // value.
                                        HAndleDelete(DID_Str, FID_Str, SN);
                                        Temp_SN =  Infos.singleton().getSN_Str_Client(DID_Str, FID_Str);
                                        Update_Flag = true;
                                    }
                                }
                            }
                        }
                    }

                    else{
                        // With SN at 0, the later sequence writes guarded by SN > 0 are skipped.
                        CommSeq_SN = 0; state_Timestamp = 0; AR_Timestamp = 0;SN= 0; // no property infos
                    }

                    /*
                     * send report to server and receive message about client status.
                     */
                    API_ReportServer.ReportServer_V2_Post  Report = null;
                    // Plain update, suspend, restore and delete only build a report. The first
                    // three send s_AR_Timestamp and delete sends state_Timestamp.
                    if(getType.equals("update")){
                        Report = new API_ReportServer.ReportServer_V2_Post(DID_Str,FID_Str,"update",s_AR_Timestamp);
                    }else if(getType.equals("suspend")){
                        Report = new API_ReportServer.ReportServer_V2_Post(DID_Str,FID_Str,"suspend", s_AR_Timestamp);
                    }else if (getType.equals("restore")){
                        Report = new API_ReportServer.ReportServer_V2_Post(DID_Str,FID_Str,"restore", s_AR_Timestamp);
                    }else if(getType.equals("delete")){
                        Report = new API_ReportServer.ReportServer_V2_Post(DID_Str,FID_Str,"delete", state_Timestamp);
                    } else if (getType.equals("add")){
                        // Add proceeds only when the server millis is not older than the local
                        // value. For example, state at 1,700,000,005,000 ms against a ClientSN of
                        // 1,700,000,000 s (1,700,000,000,000 ms) proceeds.
                        if(CommSeq_SN >= ClientSN) Update_Flag =true;
                    }else if (getType.equals("conflict")){
                        // Conflict always goes on to rewrite the client.
                        Update_Flag =true;
                    }

                    /**
                     *  call report server and return
                     */
                    if (Report!=null){
                        // run() starts its own thread, so this returns null at once without
                        // waiting for the report, and no UI refresh is posted.
                        Report.run();
                        return  null;
                    } else if(Update_Flag ==false) {
                        return  null;
                    }

                    // parsing the json data
                    String AccessRight_Str = "", DID_FID_SN ="", DID_FID_Key ="", DID_TID_Key ="",Type ="";
                    JsonObject account = json.get("account").getAsJsonObject();
                    // Quotes are stripped because toString returns JSON text. Temp_State keeps
                    // them, so the state comparisons below match only when state is a JSON number.
                    String Email = account.get("email").toString().replace("\"","");
                    String Name = account.get("name").toString().replace("\"","");
                    String Temp_State = json.get("state").toString();

                    /*******************client status**********/
                    String StateStr = Infos.singleton().getClientStatus(DID_Str,FID_Str);

                    if( !StateStr.equals("E") && !StateStr.equals("G")){ // keep status E and G as they are
                        if (Temp_State.equals("0")){
                            StateStr = "F";
                        }else if(Temp_State.equals("2")){
                            StateStr = "D";
                        }else if(Temp_State.equals("1")){
                            StateStr = "1";
                        }

                    }

                    AccessRight_Str = json.get("dec_access_right").toString();
                    AccessRight_Str = AccessRight_Str.replace("\"","");//remove ""
                    DID_FID_SN = json.get("DID_FID_SN").toString();
                    DID_FID_SN = DID_FID_SN.replace("\"","");
                    DID_FID_Key = json.get("DID_FID_Key").toString();
                    DID_FID_Key = DID_FID_Key.replace("\"","");
                    DID_TID_Key = json.get("DID_TID_Key").toString();
                    DID_TID_Key = DID_TID_Key.replace("\"","");

                    // An empty DID_TID_Key is replaced by DID_FID_Key before it is handed to
                    // UpdateDB.
                    if(DID_TID_Key.equals("")) DID_TID_Key =  DID_FID_Key;

                    // Type is passed on without stripping quotes, unlike the fields above.
                    Type = json.get("type").toString();

                    // Buffer layout: bytes 0-15 hold the DID. The access right starts at offset 25
                    // for code locks (any length up to 75 bytes) and at offset 23 for other locks
                    // (exactly 16 bytes). DID_Str must decode to at least 16 bytes. Otherwise the
                    // copy throws and the outer catch logs it and drops the whole update.
                    byte[] server_data = new byte[100];
                    byte[] temp_bytes = String_Byte.HextoByteArray(DID_Str);
                    byte[] AR_bytes = String_Byte.HextoByteArray(AccessRight_Str);

                    for (int j = 0; j<16 ; j++){
                        server_data[j] = temp_bytes[j];
                    }
                    int AR_Length = AR_bytes.length;
                    if (AR_Length>0){
                        if (new ParamConvert(MyApp.mContext).IsCodeLock(DID_Str)){
                            for (int j = 0; j< AR_bytes.length ; j++){
                                server_data[j+25] = AR_bytes[j];
                            }
                        } else{
                            // A non-code-lock access right of any other length is not copied into
                            // server_data, so that region stays zero. AR_bytes itself still goes
                            // to the access-right tables in the same-SN path.
                            if(AR_bytes.length ==16){
                                for (int j = 0; j< 16 ; j++){
                                    server_data[j+23] = AR_bytes[j];
                                }
                            }
                        }
                    }
                    // When the stored SN is empty or differs from DID_FID_SN, the client is
                    // rebuilt through API_Add_Client.UpdateDB from server_data. A matching SN only
                    // refreshes the status and access-right rows.
                    if (Temp_SN.equals("") || !Temp_SN.equals(DID_FID_SN)){
                        API_Add_Client.UpdateDB(server_data, FID_Str,Email,DID_FID_SN,Name, DID_TID_Key,Type,StateStr);
                        /*
                         * since status change,  update status to client DB
                         **/
                        ContentValues args1 = new ContentValues();
                        // An F status writes CommSeq_SN even when SN is 0. Other statuses write it
                        // only for a positive SN.
                        if (StateStr.equals("F")){
                            args1.put("CommSeq_SN", SN);
                            args1.put("DeleteCheck", "0");
                            Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str,FID_Str}, MyApp.mContext,false,args1,"tbClientList");
                        }else if(SN > 0 && !StateStr.equals("F")){
                            args1.put("CommSeq_SN",SN);
                            args1.put("DeleteCheck", "0");
                            Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str,FID_Str}, MyApp.mContext,false,args1,"tbClientList");
                            LogShow.Log_Show("**ServerLog**Sequence", "ClientSN.equals() || ! ClientSN.equals(DID_FID_SN): " + Integer.toString(SN));
                        }

                    }else{ // same sn, update status
                        ContentValues args1= new ContentValues();
                        // ClientStatus is written directly only in this branch; the rebuild path
                        // hands StateStr to UpdateDB instead.
                        args1.put("ClientStatus", StateStr);
                        args1.put("DeleteCheck", "0");
                        /*
                         * update communication sn
                         */
                        if(SN>0 && !StateStr.equals("F")){
                            args1.put("CommSeq_SN", SN);
                        }
                        Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str,FID_Str}, MyApp.mContext,false,args1,"tbClientList");
                        // The access-right rows are tagged with the local SN bytes, which equal
                        // DID_FID_SN in this branch.
                        byte[] temp_FID_SN= String_Byte.HextoByteArray( Temp_SN);
                        if (new ParamConvert(MyApp.mContext).IsCodeLock(DID_Str)){
                            // Old rows for this pair are removed first so the rows written next
                            // replace them. Code locks go to the 4-byte table and other locks go
                            // to tbAccessRight, both fed from the raw AR_bytes.
                            Infos.singleton().W_db_Open("Delete", "Delete FROM tbAccessRight_4byte where DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, null, "");
                            AccessRight_4byte AR_4byte = new AccessRight_4byte();
                            AR_4byte.Byte40ToDB(AR_bytes, DID_Str, FID_Str, temp_FID_SN);
                        }else{
                            Infos.singleton().W_db_Open("Delete", "Delete FROM tbAccessRight where DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, null, "");
                            AccessRight.ByteToDBAccess(AR_bytes, null, DID_Str, FID_Str, temp_FID_SN, "");
                        }

                    }


                    /*
                     * update client access sync for update types.
                     */
                    if(getType.contains("update")){
                        ContentValues args_s = new ContentValues();
                        args_s.put("Access_Sync", "1");
                        Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str,FID_Str}, MyApp.mContext,false,args_s,"tbAccessRight_4byte");
                        Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str,FID_Str}, MyApp.mContext,false,args_s,"tbAccessRight");
                    }

                    /*
                     * update device sequence time when the given sn is larger than the device communication sn.
                     */
                    if (SN> DeviceSN){
                        ContentValues args_s = new ContentValues();
                        args_s.put("CommSeq_SN", SN);
                        Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{DID_Str}, MyApp.mContext,false,args_s,"tbDeviceList");
                        LogShow.Log_Show("**ServerLog**Sequence", "Device CommSN: " + Integer.toString(SN) );
                    }

                }
                // Any exception inside this try, whether parse errors, missing fields or array
                // bounds, is logged. Processing stops and an empty string is returned.
                CoreDB.RefreshUI RefreshUI_Data = new CoreDB.RefreshUI("Client_Refresh", true);
                // The refresh is posted on every path that reaches here, including when zero or
                // several records came back. The early null returns skip it.
                MyApp.handler_event_UI.post(RefreshUI_Data);
            }catch (Exception e){
                new LogException(e);
                return "";
            }
        } else { //Request is error or Not Found
            /**
             *  if localDB still has the Token. delete it.
             */
            if (simpleHttpResponse.statusMessage.contains("NOT FOUND") && ! Temp_SN.equals("")){
                HAndleDelete(DID_Str, FID_Str, 0);
            }
        }
        // This is reached after processing a single record, after a skipped result list, or after
        // a failed request, and it hands back the GET's status message.
        return simpleHttpResponse.statusMessage;
    }

    /**
     * Stamps tbDeleteList with the deletion time in seconds when SN is positive. It then removes
     * the client row, the rows in both access-right tables and the remaining client data through
     * DeletePureClient.
     */
    private void HAndleDelete(String DID_Str, String FID_Str, int SN) {
        if(SN >0){
            ContentValues args1 = new ContentValues();
            args1.put("AR_TimeStamp", SN);
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, args1, "tbDeleteList");
        }
        Infos.singleton().W_db_Open("Delete", "Delete from tbClientList where DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, null, "");
        Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight where DID_Str= ? and FID_Str= ? ", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, null, "");
        Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight_4byte where DID_Str= ? and FID_Str= ? ", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, null, "");
        API_General_Fun.DeletePureClient(DID_Str, FID_Str, MyApp.mContext);
    }

    /**
     * Only records the deletion time in tbDeleteList; unlike HAndleDelete it leaves every client
     * row in place.
     */
    private void HAndleDelete_fromDelete(String DID_Str, String FID_Str, int SN) {
        if(SN >0){
            ContentValues args1 = new ContentValues();
            args1.put("AR_TimeStamp", SN);
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, args1, "tbDeleteList");
        }
    }

    /**
     * This is the fire-and-forget form. run() spawns a fresh thread, so the caller never waits and
     * the returned string is dropped.
     */
    public static class GetBPSClient_V2_Post implements Runnable{
        private String DID_Str;
        private String FID_Str;
        private String getType;
        public GetBPSClient_V2_Post(String DID_Str, String FID_Str,String getType){
            this.DID_Str = DID_Str;
            this.FID_Str = FID_Str;
            this.getType = getType;
        }

        @Override
        public void run() {
            new Thread(){
                @Override
                public  void run(){
                    API_GetBPSClient GetBPSClient_Api = new API_GetBPSClient();
                    GetBPSClient_Api.Get_BPSClient(DID_Str, FID_Str, getType);
                }
            }.start();
        }
    }
    /**
     * This is the blocking form. It runs Get_BPSClient on a worker from a new cached pool and
     * waits on the Future. It returns that method's result, which may be null, or an empty string
     * if the task throws or the wait is interrupted.
     */
    public static String GetBPSClient_V2_Post(final String DID_Str, final String FID_Str, final String getType) {

        ExecutorService executor = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(1));
        Future future = executor.submit(new Callable<String>() {
            @Override
            public String call() {
                API_GetBPSClient GetBPSClient_Api = new API_GetBPSClient();
                return  GetBPSClient_Api.Get_BPSClient(DID_Str, FID_Str, getType);
            }
        });

        try {
            return (String) future.get();
        } catch (Exception e) {
            new LogException(e);
        }

        return  "";
    }

}
