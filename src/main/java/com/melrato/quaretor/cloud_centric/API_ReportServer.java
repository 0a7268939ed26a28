/*
 * Tells the server that a client was updated, suspended, restored or deleted by POSTing DID, FID
 * and a millisecond time to the matching report endpoint. Report_Client does the request.
 * ReportServer_V2_Post wraps it as a Runnable that starts its own thread, and API_GetBPSClient
 * sends its reports through it.
 */
package com.melrato.quaretor.cloud_centric;

import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.network.Https;

import java.util.HashMap;
import java.util.Map;

/*******************
 * This api service is to report whehter client
 * 1) has updated
 * 2) has been suspended
 * 3) has been restored
 * 4) has been deleted
 *
 * REST paths:
 * /api/client/report-updated/
 * /api/client/report-suspended/
 * /api/client/report-restored/
 * /api/client/report-deleted/
 *
 * parameters:
 * 1) DID: Device Id
 * 2) FID: Client ID
 * 3) time_in_ms: timestamp in unix system
 */
public class API_ReportServer extends Base {

    public API_ReportServer() {
        super();
    }

    /**
     * API_Path_Type picks the endpoint from "suspend", "restore", "delete" or "update"; any other
     * value posts to an empty path. Returns the response body, or null when no response came back.
     */
    public String Report_Client(String DID_str, String FID_str, String API_Path_Type, long TimeStamp) {
        String token = Infos.singleton().getToken();

        Map params = new HashMap();
        params.put("DID", DID_str);
        params.put("FID", FID_str);
        // The long is boxed as a Long and sent unchanged as time_in_ms.
        params.put("time_in_ms", TimeStamp);

        Https.SimpleHttpResponse simpleHttpResponse =  null;
        String API_PATH;
        if(API_Path_Type.equals("suspend")){
            API_PATH = "/api/client/report-suspended/";
            simpleHttpResponse = this.post( API_PATH, token, params );
        } else if (API_Path_Type.equals("restore" )) {
            API_PATH = "/api/client/report-restored/";
            simpleHttpResponse = this.post( API_PATH, token, params );
        } else if (API_Path_Type.equals("delete" )) {
            API_PATH = "/api/client/report-deleted/";
            simpleHttpResponse = this.post( API_PATH, token, params );
        } else if (API_Path_Type.equals("update")) {
            API_PATH = "/api/client/report-updated/";
            simpleHttpResponse = this.post( API_PATH, token, params );
        } else {
            API_PATH = "";
            simpleHttpResponse = this.post( API_PATH, token, params );
        }

        if (simpleHttpResponse == null) {
            return null;
        }

        Result result = dumpResult(simpleHttpResponse, 200);

        if (result != Result.SUCCESS && simpleHttpResponse.statusMessage.contains("TOO MANY REQUESTS")) {
            result = Result.TOO_MANY_REQUEST;
        }

        // The body is returned whatever the status, so callers receive error bodies as well.
        return simpleHttpResponse.data;
    }

    /**
     * run() returns at once; the POST runs on a new thread and its result is discarded.
     */
    public static class ReportServer_V2_Post implements Runnable{
        private String DID_Str;
        private String FID_Str;
        private String API_Path_Type;
        /**
         * Forwarded unchanged to Report_Client as the millisecond time.
         */
        private long TimeStamp;

        public ReportServer_V2_Post(String DID_Str, String FID_Str, String API_Path_Type, long TimeStamp){
            this.DID_Str = DID_Str;
            this.FID_Str = FID_Str;
            this.API_Path_Type = API_Path_Type;
            this.TimeStamp = TimeStamp;
        }

        @Override
        public void run() {
            new Thread(){
                @Override
                public  void run(){
                    API_ReportServer ReportServer_Api = new API_ReportServer();
                    ReportServer_Api.Report_Client(DID_Str, FID_Str, API_Path_Type, TimeStamp);
                }
            }.start();
        }
    }
}
