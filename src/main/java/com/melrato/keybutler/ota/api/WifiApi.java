/*
 * Wraps the device server's uplink, downlink and agent endpoints, each called with the user name
 * through get, patch or post helpers from the base class. Every call first turns the response into
 * a Result with dumpResult, expecting status 200. The two reads parse the JSON body only when that
 * Result is SUCCESS and otherwise return it with null data. sendDownlinkData then overrides the
 * Result from the reply body and status, so callers may get DelGateway or ABORT_ACTION even after
 * a SUCCESS.
 */
package com.melrato.keybutler.ota.api;

import com.melrato.keybutler.ota.model.Agent;
import com.melrato.keybutler.ota.model.Downlink;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.Uplink;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.util.HashMap;
import java.util.Map;

import nfc.api.JSON_Parse;

public class WifiApi extends Base {

    public static ResultWithData<Uplink[]> getUplinkData(String userName){
        Https.SimpleHttpResponse response = get(
                "/api/device/uplink-data/?is_read=False",
                userName);

        Result result = dumpResult(response, 200);
        if (result == Result.SUCCESS) {
            // The query asks for entries with is_read=False, and the body is parsed as an array of
            // Uplink.
            Uplink[] obj = Json.toObject(response.data, Uplink[].class);
            return new ResultWithData<>(result, obj);
        }
        return new ResultWithData<>(result, null);
    }

    public static Result setEventAsRead(String userName, int EventID){
        Map<String, Object> params = new HashMap<String, Object>();
        String url = "/api/device/uplink-data/"+EventID+"/";

        // is_read is the only field sent in the PATCH body for this event.
        params.put("is_read", true);

        Https.SimpleHttpResponse response = patch(url, userName, params);
        return dumpResult(response, 200);
    }

    public static Result sendDownlinkData(String userName, Downlink downlink){
        Https.SimpleHttpResponse response = post(
                "/api/device/downlink-data/",
                userName,
                Json.toString(downlink));
        Result result = dumpResult(response, 200);

        // This check runs before any abort rule. When the reply carries rolling_number and the
        // downlink names a gateway, a server number above the locally stored one returns
        // DelGateway, for example 12 against 10.
        if (response.data.contains("rolling_number")) {
            if (downlink.gateway_id != null && !downlink.gateway_id.equals("")) {
                String[] getKey = {"rolling_number","error"};
                JSON_Parse json = new JSON_Parse(getKey);
                String server_rn = json.ParseStr(response.data).get("rolling_number");
                long a = Integer.parseInt(server_rn);
                long b = Infos.singleton().getGW_Rolling(downlink.gateway_id);
                if (a > b)
                    return Result.DelGateway;
            }
        }

        // A 400, a 404 or an empty body aborts regardless of what dumpResult returned.
        if (response.statusCode == 400 || response.statusCode == 404 ||
                response.data.equals(""))
            return Result.ABORT_ACTION;

        // A 403 aborts here only with the owner message; other 403 replies fall through to the
        // later text checks.
        if (response.statusCode == 403) {
            if (response.data.contains("Not valid owner"))
                return Result.ABORT_ACTION;
        }

        if (response.data.contains("invalid code"))
            return Result.ABORT_ACTION;

        if (response.statusMessage.contains("FORBIDDEN"))
            return Result.ABORT_ACTION;

        // Reached only when none of the rules above matched.
        return result;
    }

    public static ResultWithData<Agent> getAgent(String userName, String gatewayID) {
        Https.SimpleHttpResponse response = get(
                "/api/device/query-agent/?gateway_id="+gatewayID,
                userName);

        Result result = dumpResult(response, 200);
        if (result == Result.SUCCESS) {
            Agent obj = Json.toObject(response.data, Agent.class);
            return new ResultWithData<Agent>(result, obj);
        }
        return new ResultWithData<Agent>(result, null);
    }

}
