/*
 * Requests a netcode for a lock schedule by POSTing the schedule parameters to the
 * netcode-schedule endpoint. It returns the netcode, or the raw response, inside a ResultWithData.
 * Netcode_Schedule_TAD does the request and Netcode_Schedule_TAD_Post runs it on a worker thread
 * and blocks for the result.
 */
package com.melrato.quaretor.cloud_centric;

import com.google.gson.JsonObject;
import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;
import com.melrato.keybutler.util.process_handle.ProcessPriorityThreadFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nfc.api.general_fun.LogException;

public class API_Netcode_Schedule_TAD extends Base {

    /**
     * Returns null when no response arrives. A status message containing "already exists" is
     * checked first and yields SUCCESS with the raw body, so such a reply is never parsed for a
     * netcode. Status 200 or 409 yields SUCCESS with the netcode field, and anything else yields
     * CONNECTION_FAILED with the body.
     */
    public ResultWithData<String> Netcode_Schedule_TAD(
            String did,
            String mode,
            String type,
            String start_day,
            int duration_day,
            int duration_hour,
            int start_hour,
            String schedule_type,
            int schedule_duration,
            String client_email
    ) {
        String token = Infos.singleton().getToken();
        String URL = "/api/lock_admin/netcode-schedule/";
        // The map keys are the request field names; the integer arguments go in as boxed Integers.
        Map params = new HashMap();
        params.put("DID", did);
        params.put("mode", mode);
        params.put("type", type);
        params.put("start_day", start_day);
        params.put("duration_day", duration_day);
        params.put("duration_hour", duration_hour);
        params.put("start_hour", start_hour);
        params.put("schedule_type", schedule_type);
        params.put("schedule_duration", schedule_duration);
        params.put("client_email", client_email);

        Https.SimpleHttpResponse simpleHttpResponse = this.post(URL, token, params);
        Result result = dumpResult(simpleHttpResponse, 200);
        if (simpleHttpResponse == null) return null;
        if(simpleHttpResponse.statusMessage.contains("already exists")){
            return new ResultWithData(Result.SUCCESS, simpleHttpResponse.data);
        }
        else if (simpleHttpResponse.statusCode == 200 || simpleHttpResponse.statusCode == 409){ // success
            // A body without a netcode field throws here. The exception leaves the method, and the
            // Post wrapper turns it into null.
            JsonObject meJsonObject = Json.toJsonObject(simpleHttpResponse.data);
            String netcode = meJsonObject.get("netcode").getAsString();
            return new ResultWithData(Result.SUCCESS, netcode);
        }
        return new ResultWithData(Result.CONNECTION_FAILED, simpleHttpResponse.data);
    }

    /**
     * Blocks the calling thread until the request finishes on a worker from a new cached pool.
     */
    public static ResultWithData<String> Netcode_Schedule_TAD_Post(
                final String DID_Str,
                final String mode,
                final String type,
                final String start_day,
                final  int duration_day,
                final  int duration_hour,
                final  int start_hour,
                final String schedule_type,
                final  int schedule_duration,
                final String client_email
           ) {
        ExecutorService executor = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(1));
        Future future = executor.submit(new Callable() {
            @Override

            public ResultWithData call() {

                API_Netcode_Schedule_TAD cred_api = new API_Netcode_Schedule_TAD();
                return cred_api.Netcode_Schedule_TAD(DID_Str,mode,type,start_day,duration_day,duration_hour,start_hour,schedule_type,schedule_duration,client_email);
            }
        });

        try {
            return (ResultWithData) future.get();
        } catch (Exception e) {
            new LogException(e);
        }

        // A null from here means the task threw or the wait was interrupted. That is the same
        // value as a missing response, so callers cannot tell the two apart by the result alone.
        return null;
    }
}
