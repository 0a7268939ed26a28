/*
 * Wraps the backend's account endpoints: searching public account data by email or by uuid,
 * updating profile, password and backup settings, requesting a password-reset mail and checking a
 * password. Each method builds a map or a query string and sends it through the inherited Base get
 * and post helpers. The HTTP response then becomes a Result, mostly via dumpResult with one
 * expected status code, while some methods map extra codes themselves. Both search methods call
 * the same endpoint but use different request keys and parse differently: one walks a Gson tree,
 * the other binds to the private Response and Account classes. update also hands the response body
 * to UpdateLoginHash, which stores login fields through Infos.
 */
package com.melrato.keybutler.ota.api;

import android.content.ContentValues;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.PublicAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.AppInfos;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nfc.api.general_fun.LogException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountApi extends Base {

    /**
     * Searches for a single email and succeeds only when exactly one account comes back; zero or
     * several matches give REQUEST_DATA_INVALID with null data. The email is copied from the
     * argument, not read from the response, and publicKey and the version fields stay unset here.
     */
    public static ResultWithData<PublicAccount> getPublicInfo(String targetEmail) {
        Map<String, Object> request = new HashMap<>();
        List<String> emails = new ArrayList<>();
        emails.add(targetEmail);
        request.put("emails", emails);
        Https.SimpleHttpResponse response = post("/api/account/search/", request);
        Result result = dumpResult(response, 200);
        PublicAccount account = null;
        if (result == Result.SUCCESS) {
            JsonObject json = Json.toJsonObject(response.data);
            JsonArray accounts = json.get("accounts").getAsJsonArray();
            if (accounts != null && accounts.size() == 1) {
                JsonObject user = accounts.get(0).getAsJsonObject();
                account = new PublicAccount();
                account.email = targetEmail;
                account.FID = user.get("uuid").getAsString();
                account.username = user.get("app_username").getAsString();
                account.customPassword = user.get("custom_password").getAsBoolean();
            } else {
                result = Result.REQUEST_DATA_INVALID;
            }
        } else {
            // A failed call whose status message contains TOO MANY REQUESTS becomes
            // TOO_MANY_REQUEST instead of dumpResult's mapping; a null response stays
            // CONNECTION_FAILED.
            if (response != null && response.statusMessage.contains("TOO MANY REQUESTS")) {
                result = Result.TOO_MANY_REQUEST;
            }
        }
        return new ResultWithData<>(result, account);
    }

    /**
     * Looks up several uuids in one request and maps each returned entry to a PublicAccount,
     * decoding public_key with Bytes.toByteArray. The array holds as many entries as the server
     * returned, in the server's order, which need not match FIDs; it is null for any non-success
     * result.
     */
    public static ResultWithData<PublicAccount[]> getPublicInfoByFIDs(String[] FIDs) {
        Map<String, Object> request = new HashMap<>();
        request.put("uuids", Arrays.asList(FIDs));
        Https.SimpleHttpResponse response = post("/api/account/search/", request);
        Result result = dumpResult(response, 200);
        PublicAccount[] accounts = null;
        if (result == Result.SUCCESS) {
            Response userInfo = Json.toObject(response.data, Response.class);
            List<PublicAccount> list = new ArrayList<>();
            for (Account account : userInfo.accounts) {
                PublicAccount pa = new PublicAccount();
                pa.email = account.email;
                pa.FID = account.uuid;
                pa.publicKey = Bytes.toByteArray(account.public_key);
                pa.username = account.app_username;
                pa.start_version = account.start_version;
                pa.end_version = account.end_version;
                pa.customPassword = account.custom_password;
                list.add(pa);
            }
            accounts = list.toArray(new PublicAccount[0]);
        }
        return new ResultWithData<>(result, accounts);
    }

    /**
     * The body is passed to UpdateLoginHash whenever one exists, before the status is checked, so
     * login fields can be stored even when the returned Result is not SUCCESS.
     */
    public static Result update(String token, String gcmToken, String username) {
        Map<String, Object> request = new HashMap<>();
        request.put("push_token", gcmToken);
        request.put("app_username", username);
        request.put("app_version", AppInfos.getAppVersionName(MyApp.mContext));
        Https.SimpleHttpResponse response = post("/api/account/update/", token, request);
        if (response != null && response.data != null) {
            UpdateLoginHash(response.data);
        }

        return dumpResult(response, 200);
    }

    public static Result changePassword(String token, String newPassword) {
        Map<String, Object> request = new HashMap<>();
        request.put("password", newPassword);
        return dumpResult(post("/api/account/update/", token, request), 200);
    }

    /**
     * Sends old and new password to the same update endpoint as changePassword, which sends only
     * the new one.
     */
    public static Result changePassword_new(String token, String oldPassword, String newPassword) {
        Map<String, Object> request = new HashMap<>();
        request.put("old_password", oldPassword);
        request.put("new_password", newPassword);
        return dumpResult(post("/api/account/update/", token, request), 200);
    }

    // Changes the account's backup setting
    public static Result changeBackup(String token, boolean bBackup) {
        // Maps the response itself rather than via dumpResult: an UNAUTHORIZED status message is
        // tested before the code and gives BECOME_GHOST, 403 gives ABORT_ACTION, and a 500 falls
        // through to CONNECTION_FAILED rather than SERVER_CRASHED.
        Result result;
        Map<String, Object> request = new HashMap<>();
        request.put("backup", bBackup);
        Https.SimpleHttpResponse response = post("/api/account/update/", token, request);
        if (response == null)
            result = Result.CONNECTION_FAILED;
        else if (response.statusMessage.contains("UNAUTHORIZED"))
            result = Result.BECOME_GHOST;
        else if (response.statusCode == 200)
            result = Result.SUCCESS;
        else if (response.statusCode == 403)
            result = Result.ABORT_ACTION;
        else
            result = Result.CONNECTION_FAILED;
        return result;
    }

    public static Result forgotPassword(String email) {
        Map<String, Object> request = new HashMap<>();
        request.put("email", email);
        // The language is fixed to EN. Only 204 counts as success, 404 becomes
        // REQUEST_DATA_INVALID, and any other status, including 200, becomes CONNECTION_FAILED.
        request.put("lang", "EN");
        Https.SimpleHttpResponse response = post("/api/account/password/forgot/", request);
        if (response == null) {
            return Result.CONNECTION_FAILED;
        }
        if (response.statusCode == 204) {
            return Result.SUCCESS;
        }
        if (response.statusCode == 404) {
            return Result.REQUEST_DATA_INVALID;
        }
        return Result.CONNECTION_FAILED;
    }

    // Returns the HTTP status code, or 0 when there is no response
    public static int confirmPassword(String email, String password) {
        int result = 0;

        // Both values go through encodeToUrl into the query string of a GET sent without a token,
        // so a space is sent as %20 and not as +.
        Https.SimpleHttpResponse response = get("/api/account/password/confirm/?email=" + encodeToUrl(email) +
                "&password=" + encodeToUrl(password));

        if (response == null) {
            result = 0;
        } else {
            result = response.statusCode;
        }
        return result;
    }

    /**
     * Gson binding target for the search response; field names must match the JSON keys, so
     * renaming them stops them being filled.
     */
    private static class Response {
        Account[] accounts;
    }

    /**
     * One entry of the accounts array; a key absent from the JSON leaves the Java default of null,
     * 0 or false.
     */
    private static class Account {
        String email, uuid, public_key, app_username;
        int start_version, end_version;
        boolean custom_password;
    }

    // Stores the simple login hash, login number and login time
    private static void UpdateLoginHash(String requestData) {
        String sSLH = "";
        String sLN = "";
        String sLT = "";
        ContentValues value = new ContentValues();

        try {
            // A missing account object or any of its three keys throws JSONException, which is
            // logged and skips the write.
            JSONObject jobRoot = new JSONObject(requestData);
            //get 3 string
            JSONObject jobPba = jobRoot.getJSONObject("account");
            sSLH = jobPba.getString("simple_login_hash");
            sLN = jobPba.getString("login_number");
            sLT = jobPba.getString("login_time");
            //store 3 string
            if (sLN != null && !sLN.equals("") && sLT != null && !sLT.equals("")) {
                value.put("LoginSimpleHash", sSLH);
                value.put("LoginNO", Integer.parseInt(sLN));
                value.put("LoginTime", Integer.parseInt(sLT));
                // The values go to Infos.singleton().W_db_Open with the Update action and the
                // tbParam table, using the application context from MyApp.
                Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, value, "tbParam");
            }
        } catch (JSONException e) {
            new LogException(e);
        }

    }
}
