/*
 * Looks up the duration record of one gateway with a GET on the gateway-duration endpoint and
 * condenses the first result into a single string. The instance method does the request and
 * parsing, and the static GetGW_Durations runs it on a worker thread and blocks until it finishes.
 */
package com.melrato.quaretor.cloud_centric;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.model.Result;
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

/**
 get gateway durations
 endpoint  /api/device/gateway-duration/<?gateway_id=()>

 retrieves gateway duration information, queryable by gateway id.
 **/
public class API_GetGW_Durations extends Base {

    /**
     * Set once in the constructor and placed as-is into the query string.
     */
    private String gateway_id;

    public API_GetGW_Durations(String gateway_id){
        super();
        this.gateway_id = gateway_id;
    }

    /**
     * Returns "Success" followed by the first 10 characters of start_date and then of end_date. It
     * returns "None" for an empty results list, the status message for NOT FOUND or CONFLICT, and
     * an empty string for no response. In every other case it returns the raw body.
     */
    public String  GetGW_Durations() {
        String token = Infos.singleton().getToken();

        Map params = new HashMap();
        params.put("gateway_id", gateway_id);
        String URL = "/api/device/gateway-duration/?gateway_id="+ gateway_id;

        Https.SimpleHttpResponse simpleHttpResponse =this.get(URL,token);
        Result result =  dumpResult(simpleHttpResponse,200);

        if (simpleHttpResponse == null) return "";

        if (result == Result.SUCCESS) {
            // A missing field, a date shorter than 10 characters or a malformed body throws into
            // the empty catch, and the method falls back to the raw body.
            try {
                JsonObject meJsonObject = Json.toJsonObject(simpleHttpResponse.data);
                JsonArray results_array = meJsonObject.get("results").getAsJsonArray();
                if (results_array.size() == 0) return "None";
                meJsonObject = results_array.get(0).getAsJsonObject();
                String end_date = meJsonObject.get("end_date").getAsString();
                String start_date = meJsonObject.get("start_date").getAsString();
                String rolling_number = meJsonObject.get("rolling_number").getAsString();
                String serial = meJsonObject.get("serial").getAsString();
                // "Success" is 7 characters, so the start date sits at index 7 to 16 and the end
                // date at 17 to 26.
                return "Success" + start_date.substring(0,10) + end_date.substring(0,10);
            }catch (Exception e){ //format error.

            }
        }else{
            if(simpleHttpResponse.statusMessage.contains("NOT FOUND")){ // 404
                return simpleHttpResponse.statusMessage;
            }else if(simpleHttpResponse.statusMessage.contains("CONFLICT")){ // 409
                return simpleHttpResponse.statusMessage;
            }
        }
        return simpleHttpResponse.data;
    }

    /**
     * Blocks the caller while a worker from a new cached pool runs the request. Returns an empty
     * string if the task throws or the wait is interrupted.
     */
    public static String GetGW_Durations(final String gateway_id) {
        ExecutorService executor = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(1));
        Future future = executor.submit(new Callable() {
            @Override

            public String call() {
                API_GetGW_Durations getDurations_api = new API_GetGW_Durations(gateway_id);
                return getDurations_api.GetGW_Durations();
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
