/*
 * Handles the account lifecycle against the server: getting a push registration token, requesting
 * an e-mail validation code, signing up with that code, signing in and signing out, plus older
 * deprecated flows for validation, registration, tokens and existence checks. Sign-up and sign-in
 * post a JSON-serialized request object, while the other calls post parameter maps. Replies become
 * Result values either through the inherited dumpResult or by matching known phrases in the
 * response body. Where a phrase matches, it is returned as the message of the ResultWithData so
 * the caller can show why the request was rejected.
 */
package com.melrato.keybutler.ota.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.PrivateAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.SignInData;
import com.melrato.keybutler.ota.model.SignUpData;
import com.melrato.keybutler.util.AppInfos;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.util.HashMap;
import java.util.Map;

import nfc.api.general_fun.LogException;

public class SigningApi extends Base {

    @Deprecated
    public static class ValidateData {
        public String FID;
        public String OTAUsername;
    }

    @Deprecated
    public static class ExistenceData {
        public String OTAUsername;
        public String email;
    }

    public static ResultWithData<String> getGcmRegistrationId(Context mContext) {
        try {
            // Play services availability is checked against MyApp.mContext. If services are
            // unavailable, the token is empty, or any exception is thrown (which is logged through
            // LogException), control falls through to CONNECTION_FAILED with no data.
            int i = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MyApp.mContext);
            if (i == ConnectionResult.SUCCESS) {
                String gcmRegistrationId = FirebaseInstanceId.getInstance().getToken().toString();
                if (gcmRegistrationId != null && !gcmRegistrationId.isEmpty()) {
                    return new ResultWithData<>(Result.SUCCESS, gcmRegistrationId);
                }
            }
        } catch (Exception e) {
            new LogException(e);
        }
        return new ResultWithData<>(Result.CONNECTION_FAILED, null);
    }

    public static Result sendValidationCode(String email) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        // The language is fixed to EN, and k3 is sent as the string true.
        params.put("lang", "EN");
        params.put("k3", "true");
        Https.SimpleHttpResponse response = post("/api/account/validate/send/", params);
        // A missing response is answered here, before dumpResult is called; otherwise only a 204
        // reply counts as success.
        if (response == null)
            return Result.CONNECTION_FAILED;

        // statusCode 204 means success
        return dumpResult(response, 204);
    }

    public static ResultWithData<PrivateAccount> signUp(SignUpData d) {
        // The whole SignUpData object is serialized to JSON as the request body, so its field
        // names become the names the server receives.
        Https.SimpleHttpResponse response = post("/api/account/validate/", Json.toString(d));
        Result result;
        PrivateAccount obj = null;
        String msg = null;
        if (response == null) {
            result = Result.CONNECTION_FAILED;
        } else if (response.statusCode == 201) {
            result = Result.SUCCESS;
            obj = Json.toObject(response.data, PrivateAccount.class);
        } else if (response.data.contains("Validation not exists") ||
                response.data.contains("Validation not correct") ||
                response.data.contains("Validation expired")) {
            result = Result.REQUEST_DATA_INVALID;
            msg = response.data;
        } else {
            result = Result.CONNECTION_FAILED;
        }
        return new ResultWithData<>(result, obj, msg);
    }

    public static ResultWithData<PrivateAccount> signIn(SignInData d) {
        Https.SimpleHttpResponse response = post("/api/account/sign_in/", Json.toString(d));
        Result result;
        PrivateAccount obj = null;
        // msg starts as the protocol-version text because, in the rejection branch, no later step
        // assigns it when the body matches that phrase and none of the earlier ones, so this
        // initial value becomes the message.
        String msg = "Not valid protocol version";
        if (response == null) {
            result = Result.CONNECTION_FAILED;
            msg = null;
        } else if (response.statusCode == 200) {
            result = Result.SUCCESS;
            obj = Json.toObject(response.data, PrivateAccount.class);
            msg = null;
        } else if (response.data.contains("Validation not exists") ||
                response.data.contains("Validation not correct") ||
                response.data.contains("Validation expired") ||
                response.data.contains("Not valid password") ||
                response.data.contains("Not valid protocol version") ||
                response.data.contains("The app version is not compatible")) {
            result = Result.REQUEST_DATA_INVALID;
            // Phrases are tested in order, so a body containing both Validation expired and Not
            // valid password yields Validation expired.
            if (response.data.contains("Validation not exists")) {
                msg = "Validation not exists";
            } else if (response.data.contains("Validation not correct")) {
                msg = "Validation not correct";
            } else if (response.data.contains("Validation expired")) {
                msg = "Validation expired";
            } else if (response.data.contains("Not valid password")) {
                msg = "Not valid password";
            } else if (!response.data.contains("Not valid protocol version")) {
                msg = response.data.contains("The app version is not compatible for this account")
                        ? "Not valid app version" : null;
            }
        } else {
            result = Result.CONNECTION_FAILED;
            msg = null;
        }
        return new ResultWithData<>(result, obj, msg);
    }

    public static Result signOut(String account) {
        Map<String, String> params = new HashMap<>();
        Https.SimpleHttpResponse response = post("/api/account/sign_out/", account, params);
        if (response == null)
            return Result.CONNECTION_FAILED;
        // An UNAUTHORIZED status message is checked before the status code and becomes
        // BECOME_GHOST, so a rejected session is told apart from a network failure.
        if (response.statusMessage.contains("UNAUTHORIZED"))
            return Result.BECOME_GHOST;
        // Any status other than 204, including 200, counts as CONNECTION_FAILED.
        return response.statusCode == 204 ? Result.SUCCESS : Result.CONNECTION_FAILED;
    }

    /**
     * return Result.REQUEST_DATA_INVALID if the verification code is not correct
     * return Result.ABORT_ACTION if the account already exists
     * return Result.CONNECTION_FAILED if there is no connection or another failure
     * return ValidateData if validate the verification code of a new account successfully
     */
    @Deprecated
    public static ResultWithData<ValidateData> validate(Context mContext, String email,
                                                        String username, String verificationCode, byte[] publicKey, String gcmId, String fidName, String password) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("code", verificationCode);
        params.put("password", password);
        // Public key bytes are sent as hex, device_type is always Android, app_branch is 0, and
        // app_version is read through the given Context.
        params.put("public_key", Bytes.toHexString(publicKey));
        params.put("push_token", gcmId);
        params.put("app_username", fidName);
        params.put("device_type", "Android");
        params.put("app_version", AppInfos.getAppVersionName(mContext));
        params.put("app_branch", 0);
        Https.SimpleHttpResponse response = post("/api/account/validate/", params);
        ValidateData obj = null;
        Result result;
        if (response == null)
            result = Result.CONNECTION_FAILED;
        else if (response.statusCode == 201) {
            // On 201 the body must contain username and uuid; they are copied into ValidateData as
            // OTAUsername and FID.
            JsonObject jobj = Json.toJsonObject(response.data);
            result = Result.SUCCESS;
            obj = new ValidateData();
            obj.OTAUsername = jobj.get("username").getAsString();
            obj.FID = jobj.get("uuid").getAsString();
        } else if (response.data.contains("Validation not correct"))
            result = Result.REQUEST_DATA_INVALID;
        else if (response.data.contains("Account already exists"))
            result = Result.ABORT_ACTION;
        else
            result = Result.CONNECTION_FAILED;
        return new ResultWithData<>(result, obj);
    }

    /**
     * return Result.SUCCESS if successfully start the registration of a new account
     * return Result.CONNECTION_FAILED otherwise
     */
    @Deprecated
    public static Result register(String email, String fidName) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("lang", "EN");
        Https.SimpleHttpResponse response = post("/api/account/register/", params);
        // Any reply other than 201, or no reply at all, is reported as CONNECTION_FAILED.
        return response != null && response.statusCode == 201 ? Result.SUCCESS : Result.CONNECTION_FAILED;
    }

    @Deprecated
    public static Result resendValidationCode(String email, String fidName) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("lang", "EN");
        // Uses the same endpoint as sendValidationCode but without the k3 flag, and a missing
        // response is passed straight to dumpResult.
        return dumpResult(post("/api/account/validate/send/", params), 204);
    }

    @Deprecated
    public static ResultWithData<String> getToken(String username, String email_hash, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        Https.SimpleHttpResponse response = post("/api/api-token-auth/", params);
        Result result = dumpResult(response, 200);
        if (result == Result.SUCCESS) {
            // On 200 the token field of the body is returned as the data.
            String data = dumpStringData(response, "token");
            return new ResultWithData<>(result, data);
        } else {
            return new ResultWithData<>(result, null);
        }
    }

    @Deprecated
    public static ResultWithData<ExistenceData> checkExistence(String FIDName, String NationalPassword, String gcmRegistrationId) {
        String requestPath = "/api/account/check_existence/?uuid=" + FIDName;
        // Only the password goes through encodeToUrl; the uuid and the push token are appended as
        // given.
        requestPath += "&password=" + encodeToUrl(NationalPassword);
        requestPath += "&push_token=" + gcmRegistrationId;
        Https.SimpleHttpResponse response = get(requestPath);
        Result result = dumpResult(response, 200);
        // dumpResult runs before this null check, so its result is what is returned when there is
        // no response.
        if (response == null)
            return new ResultWithData<>(result, null);
        if (result == Result.SUCCESS) {
            ExistenceData data = new ExistenceData();
            data.OTAUsername = dumpStringData(response, "username");
            data.email = dumpStringData(response, "email");
            return new ResultWithData<>(result, data);
        } else if (response.statusCode == 403) {
            return new ResultWithData<>(Result.REQUEST_DATA_INVALID, null);
        } else {
            return new ResultWithData<>(result, null);
        }
    }
}
