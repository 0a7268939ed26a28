/*
 * Groups miscellaneous server calls: basic server info, netcode generation, the latest-app check
 * and access-key management. getServerInfo, checkApp and Generate_CancelAccessKey authenticate
 * with the token stored in Infos, while getNetcode uses the account passed in. The netcode and
 * access-key calls classify replies themselves, mapping 403 and 400 to REQUEST_DATA_INVALID and
 * other failures to CONNECTION_FAILED, instead of using dumpResult.
 */
package com.melrato.keybutler.ota.api;

import com.google.common.base.Joiner;
import com.google.gson.JsonObject;
import com.melrato.keybutler.ota.model.APK;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.ServerInfo;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UtilityApi extends Base {
    public static ResultWithData<ServerInfo> getServerInfo() {
        Https.SimpleHttpResponse response = get("/api/util/basic_info/", Infos.singleton().getToken());
        Result result = dumpResult(response, 200);
        if (result == Result.SUCCESS) {
            ServerInfo info = Json.toObject(response.data, ServerInfo.class);
            return new ResultWithData<>(result, info);
        } else {
            return new ResultWithData<>(result, null);
        }
    }

    public static ResultWithData<String> getNetcode(String username, Map<String, Object> pass_info_params) {
        List<String> params = new ArrayList<>();
        // Each map entry becomes key=value, with the value passed through String.valueOf and
        // encodeToUrl, and the pairs are joined with &. For example, netcode_mode 1 and dst_enable
        // true give netcode_mode=1&dst_enable=true, in the map's iteration order.
        for (Map.Entry<String, Object> entry : pass_info_params.entrySet()) {
            params.add(entry.getKey() + "=" + encodeToUrl(String.valueOf(entry.getValue())));
        }
        Https.SimpleHttpResponse response = get("/api/util/netcode-v2/?" + Joiner.on("&").join(params), username);
        if (response == null) {
            return new ResultWithData<>(Result.CONNECTION_FAILED, null);
        }
        if (response.statusCode == 200) {
            JsonObject jobj = Json.toJsonObject(response.data);
            // A 200 body must contain a netcode field, and its string value is returned as the
            // data.
            String netcode = jobj.get("netcode").getAsString();
            return new ResultWithData<>(Result.SUCCESS, netcode);
        } else if (response.statusCode == 403 || response.statusCode == 400) {
            return new ResultWithData<>(Result.REQUEST_DATA_INVALID, null);
        } else {
            return new ResultWithData<>(Result.CONNECTION_FAILED, null);
        }
    }

    public static ResultWithData<APK> checkApp(int major, int minor, int patch, boolean nfc) {
        String app_path = "/api/download/apk/latest/?major=" + major;
        app_path += "&minor=" + minor;
        app_path += "&patch=" + patch;
        //means for nfc app
        app_path += "&nfc=" + (nfc ? "True" : "False");
        // For major 1, minor 2, patch 3 and nfc true, the request path is
        // /api/download/apk/latest/?major=1&minor=2&patch=3&nfc=True.
        Https.SimpleHttpResponse response = get(app_path, Infos.singleton().getToken());
        Result result = dumpResult(response, 200);
        if (result == Result.SUCCESS) {
            APK apk = Json.toObject(response.data, APK.class);
            return new ResultWithData<>(result, apk);
        }
        // No response or a 404 is reported as SUCCESS with null data, so the caller gets no APK
        // rather than an error; other failures keep dumpResult's result.
        if (response == null || response.statusCode == 404)
            return new ResultWithData<>(Result.SUCCESS, null);
        else
            return new ResultWithData<>(result, null);
    }

    /**
     * Generates or deletes the access key of the signed-in account.
     *
     * @param generate_delete "generate" or "delete"
     * @return the new access key on generate, "" on delete, null if there is no response
     */
    public static ResultWithData<String> Generate_CancelAccessKey(String generate_delete) {

        //get token
        String username = Infos.singleton().getToken();

        Map<String, Object> params = new HashMap<>();
        params.put("action", generate_delete);    //generate,delete
        Https.SimpleHttpResponse response = post("/api/account/access-key/", username, params);

        Result result;
        if (response == null) {
            // Unlike the other calls here, a missing response returns null rather than a
            // ResultWithData, so callers must check for null first.
            return null;
        }
        if (response.statusCode == 200) {   //only generate returns an access_key field
            JsonObject object = Json.toJsonObject(response.data);
            // The action string decides how a 200 is read: exactly generate reads access_key, and
            // any other value, including delete, returns an empty string.
            if (generate_delete.equals("generate")) {
                String access_key = object.get("access_key").getAsString();
                return new ResultWithData<>(Result.SUCCESS, access_key);
            } else {  //delete key

                return new ResultWithData<>(Result.SUCCESS, "");
            }
        } else if (response.statusCode == 403 || response.statusCode == 400) {
            result = Result.REQUEST_DATA_INVALID;
        } else {
            result = Result.CONNECTION_FAILED;
        }

        return new ResultWithData<>(result, null);

    }
}
