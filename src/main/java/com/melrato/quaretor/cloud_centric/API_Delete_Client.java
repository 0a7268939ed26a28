package com.melrato.quaretor.cloud_centric;

import android.content.ContentValues;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.network.Https;
import com.melrato.keybutler.util.process_handle.ProcessPriorityThreadFactory;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nfc.api.general_fun.LogException;

/**
 * Deletes a client on the BPS server and marks it deleted in the local tables.
 */
public class API_Delete_Client extends Base {

    /**
     * This function sends Delete_Client -> current device with BPS server
     * @param DID Appointed DID
     * @param FID Client's FID
     */
    private String Delete_Client(String DID, String FID) {
        // Get Token for authenticate the post
        String Token = Infos.singleton().getToken();
        // Construct Push Data
        Map<String, String> data = new HashMap<String, String>();
        data.put("DID", DID);
        data.put("FID", FID);
        // Post the delete client push
        Https.SimpleHttpResponse response = post("/api/client/delete/", Token, data);
        Result result = dumpResult(response, HttpURLConnection.HTTP_OK);
        String JSON_Result = "";
        // A CONFLICT answer is handled like success. statusMessage is read only when the result is
        // not SUCCESS.
        if ((result == Result.SUCCESS) || (response != null && response.statusMessage.contains("CONFLICT"))) {
            // Mark the client as deleted and the device as needing a delete sync
            DB_Handle(DID, FID);
            JSON_Result = "Success";
        } else {
            // A client unknown to the server is still marked deleted locally, but the caller gets
            // "NOT FOUND" rather than "Success".
            if(response == null){
                JSON_Result = "";
            }else if(response.statusMessage.contains("NOT FOUND")){
                DB_Handle(DID, FID);
                JSON_Result = "NOT FOUND";
            }else{
                JSON_Result = response.data;
            }
        }
        return JSON_Result;
    }

    /**
     * The client row is kept and only flagged. API_Add_Client.UpdateDB clears the NeedDel_Sync set
     * here only when no client of the device has DeleteCheck set.
     */
    private void DB_Handle(String DID, String FID){
        ContentValues Mark_DeleteCheck_Values = new ContentValues();
        Mark_DeleteCheck_Values.put("DeleteCheck", "1");
        Mark_DeleteCheck_Values.put("ClientStatus","D");
        Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID, FID}, MyApp.mContext, false, Mark_DeleteCheck_Values, "tbClientList");
        Mark_DeleteCheck_Values.clear();
        Mark_DeleteCheck_Values.put("NeedDel_Sync", "1");
        Infos.singleton().W_db_Open("Update", "DID_Str= ? ", new String[]{DID}, MyApp.mContext, false, Mark_DeleteCheck_Values, "tbDeviceList");
    }

    /**
     * This function sends delete client -> current device with BPS server with thread management
     * @param DID_Str Appointed DID
     * @param FID_Str Client's FID
     * @return The result of delete client, send back the JSON server send back
     */
    public static String DeleteClient_V2_Post(final String DID_Str, final String FID_Str){
        // Blocks until the post returns. Any failure of the task gives the empty string.
        ExecutorService threadPool = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(1));
        Future future = threadPool.submit(new Callable() {
            @Override
            public String call(){
                return new API_Delete_Client().Delete_Client(DID_Str, FID_Str);
            }
        });
        String Results="";

        try {

            Results = (String) future.get();

        }catch (Exception e){
            new LogException(e);
        }

        return Results;
    }
}
