/*
 * Asks the server to inactivate the netcode schedule of one device by posting its DID with the
 * stored token, and turns the reply into a ResultWithData carrying the body.
 * DelNetcode_Schedule_TAD_Post runs the request on a worker thread and blocks for the answer.
 */
package com.melrato.quaretor.cloud_centric;

import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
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

public class API_DelNetcode_Schedule_TAD extends Base{
    public ResultWithData<String> DelNetcode_Schedule_TAD(String DID_str) {
        // Get Token for authenticate the post
        String Token = Infos.singleton().getToken();
        // Construct Push Data
        Map<String, String> data = new HashMap<String, String>();
        data.put("DID", DID_str);
        Https.SimpleHttpResponse response = post("/api/lock_admin/netcode-schedule/inactivate/", Token, data);
        dumpResult(response, HttpURLConnection.HTTP_OK);
        // Null is returned when there is no response; the wrapper also returns null when the task
        // fails.
        if (response == null) {
            return null;
        } else if ((response.statusMessage.contains("already exists"))) {
            return new ResultWithData<String>(Result.SUCCESS, response.data);
        }
        // Codes 200 and 409 count as success; any other code, for example 404, gives
        // CONNECTION_FAILED. The body is kept in both cases.
        if ((response.statusCode != 200) && (response.statusCode != 409)) {
            return new ResultWithData<String>(Result.CONNECTION_FAILED, response.data);
        } else {
            return new ResultWithData<String>(Result.SUCCESS, response.data);
        }
    }

    public static ResultWithData<String> DelNetcode_Schedule_TAD_Post(final String DID_Str){
        ExecutorService threadPool = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(1));
        Future<ResultWithData<String>> future = threadPool.submit(new Callable<ResultWithData<String>>(){
            @Override
            public ResultWithData<String> call(){
                return new API_DelNetcode_Schedule_TAD().DelNetcode_Schedule_TAD(DID_Str);
            }
        });
        ResultWithData<String> Results = null;
        try {
            // get blocks until the request finishes; an interrupt or task exception is logged and
            // null is returned.
            Results = future.get();
        }catch (Exception e){
            new LogException(e);
        }

        return Results;
    }
}
