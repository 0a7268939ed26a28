/*
 * Uploads lock event logs to the server and fetches a single log from a path the caller supplies.
 * createLog renames its arguments to the server's field names and expects 201, while getLogByPath
 * expects 200 and parses the body into a Log.
 */
package com.melrato.keybutler.ota.api;

import com.melrato.keybutler.ota.model.Log;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.util.HashMap;
import java.util.Map;

public class LogApi extends Base {

    public static Result createLog(String fid, String did, String id, String typeCode, String timeStamp, String logNumber, String version,
                                   String batteryStatus, String FID, String rollNumber, String DID_FID_SN, String addData) {
        Map<String, String> params = new HashMap<>();
        params.put("version", version);
        params.put("DID", did);
        params.put("_ID", id);
        params.put("EVENT_CODE", typeCode);
        params.put("TIME_STAMP", timeStamp);
        params.put("LOG_SERIAL_NUMBER", logNumber);
        params.put("battery_status", batteryStatus);
        params.put("admin_fid", FID);
        params.put("roll_number", rollNumber);
        params.put("DID_FID_SN", DID_FID_SN);
        params.put("additional_data", addData);
        // fid is the account used to authenticate the post, whereas FID is sent as admin_fid and
        // id as _ID, so these three arguments must not be swapped at call sites.
        Https.SimpleHttpResponse response = post("/api/log/", fid, params);
        return dumpResult(response, 201);
    }

    public static ResultWithData<Log> getLogByPath(String id, String absolutePath) {
        // The path goes to getByAbsolutePath rather than get, with id as the account.
        Https.SimpleHttpResponse response = getByAbsolutePath(absolutePath, id);
        Result result = dumpResult(response, 200);
        if (result == Result.SUCCESS) {
            Log serverLog = Json.toObject(response.data, Log.class);
            return new ResultWithData<>(result, serverLog);
        } else {
            return new ResultWithData<>(result, null);
        }
    }
}
