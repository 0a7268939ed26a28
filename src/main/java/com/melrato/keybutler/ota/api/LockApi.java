/*
 * Sends lock administration calls to the server. claim registers a lock under an account. update
 * pushes the lock's name and firmware along with its locally stored netcode, daylight-saving and
 * battery settings. The two query methods fetch LockInfo through either the admin or the client
 * endpoint. Each call authenticates with the account string passed first and classifies the reply
 * through the inherited dumpResult; claim and update add their own handling for particular
 * replies.
 */
package com.melrato.keybutler.ota.api;

import com.google.gson.JsonObject;
import com.melrato.keybutler.ota.api.lock_info_data.NetCodeParam;
import com.melrato.keybutler.ota.model.LockInfo;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.request.Request_ClaimLock;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.util.HashMap;
import java.util.Map;

public class LockApi extends Base {
    /**
     * key: nullable
     */
    public static ResultWithData<Integer> claim(String username, String DID, Request_ClaimLock.LockClaimingData d) {
        // Byte arrays are sent as hex strings and the rolling number as decimal text. The key
        // field is added only when DID_FID_SEQ_KEY is non-null, so a claim without a key leaves
        // the field out entirely.
        Map<String, String> params = new HashMap<>();
        params.put("DID", DID);
        params.put("rolling_number", d.rollingNumber + "");
        if (d.DID_FID_SEQ_KEY != null) params.put("key", Bytes.toHexString(d.DID_FID_SEQ_KEY));
        params.put("name", d.name);
        params.put("pairing_time", Bytes.toHexString(d.pairingTime));
        params.put("mac_address", Bytes.toHexString(d.macAddress));
        params.put("country", d.country);
        Https.SimpleHttpResponse response = post("/api/lock_admin/claim/", username, params);
        Result result = dumpResult(response, 201);
        if (result == Result.SUCCESS) {
            JsonObject object = Json.toJsonObject(response.data);
            // On 201 the returned data is the server's latest_seq_number, read as an int.
            int _is = object.get("latest_seq_number").getAsInt();
            return new ResultWithData<>(result, _is);
        } else if (response != null && (response.data.contains("Not valid key") || response.data.contains("Not valid rolling number"))) {
            return new ResultWithData<>(Result.ABORT_ACTION, null);
        } else if (response != null && response.data.contains("Duplicate rolling number")) {
            return new ResultWithData<>(Result.SUCCESS, 0);
        } else {
            return new ResultWithData<>(result, null);
        }
    }

    public static Result update(String id, String did, String name, String fVersion, String pairing) {
        Map<String, Object> params = new HashMap<>();
        params.put("DID", did);
        params.put("name", name);
        params.put("firmware_version", fVersion);
        params.put("pairing_time", pairing);
        // The netcode, daylight-saving and battery values come from what NetCodeParam holds for
        // this DID, not from the method's parameters.
        NetCodeParam.info_pass info_pass = new NetCodeParam().getNetCodeParam(did);
        if (info_pass.netcode_mode == 0)
            info_pass.netcode_mode = 1;   //no stored netcode mode: fall back to mode 1
        params.put("netcode_mode", info_pass.netcode_mode);
        params.put("is_netcode_enabled", info_pass.is_netcode_enabled);
        params.put("dst_use_default", info_pass.dst_use_default);
        params.put("dst_enable", info_pass.dst_enable);
        params.put("dst_start_month", info_pass.dst_start_month);
        params.put("dst_start_day", info_pass.dst_start_day);
        params.put("dst_start_hour", info_pass.dst_start_hour);
        params.put("dst_end_month", info_pass.dst_end_month);
        params.put("dst_end_day", info_pass.dst_end_day);
        params.put("battery_status", info_pass.battery_status);
        params.put("battery_updated", info_pass.battery_updated);
        //not contain key info
        Https.SimpleHttpResponse response = post("/api/lock_admin/update/", id, params);
        Result lock_update_result = null;
        int status_code = 200;
        // The expected status follows the reply. A 204 is checked against 204, and anything else,
        // including no response, is checked against 200, so either 200 or 204 can pass; for
        // example, a 500 is compared with 200 and fails.
        if (response != null && response.statusCode == 204) {
            status_code = 204;
            lock_update_result = dumpResult(response, status_code);
        } else {
            status_code = 200;
            lock_update_result = dumpResult(response, status_code);
        }
        return lock_update_result;
    }

    public static ResultWithData<LockInfo> query(String id, String did) {
        // The DID is appended to the query string exactly as given, and on SUCCESS the whole body
        // is parsed as LockInfo.
        Https.SimpleHttpResponse response = get("/api/lock_admin/query/?DID=" + did, id);
        Result result = dumpResult(response, 200);
        if (result == Result.SUCCESS) {
            LockInfo lockInfo = Json.toObject(response.data, LockInfo.class);
            return new ResultWithData<>(result, lockInfo);
        } else {
            return new ResultWithData<>(result, null);
        }
    }

    public static ResultWithData<LockInfo> query_client(String id, String did) {
        // Parsing is identical to query; only the lock_client endpoint path differs.
        Https.SimpleHttpResponse response = get("/api/lock_client/query/?DID=" + did, id);
        Result result = dumpResult(response, 200);
        if (result == Result.SUCCESS) {
            LockInfo lockInfo = Json.toObject(response.data, LockInfo.class);
            return new ResultWithData<>(result, lockInfo);
        } else {
            return new ResultWithData<>(result, null);
        }
    }
}
