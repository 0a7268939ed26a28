/*
 * Shared HTTP layer for the API classes. It prefixes relative paths with the production or testbed
 * backend domain chosen by isProduction, serializes form maps to JSON with Json.toString and
 * delegates to Https get, post, put, delete and a patch sent through postWhileOverridingPatch. The
 * subclasses call dumpResult after each request to turn the response into a Result for one
 * expected status code. dumpStringData reads one field of a JSON body and encodeToUrl prepares
 * query-string values.
 */
package com.melrato.keybutler.ota.api;

import com.google.gson.JsonObject;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

public class Base {
    static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Evaluated on every request, so changing isProduction at run time redirects later calls; it
     * starts from Config.isProduction.
     */
    static String getDomain() {
        return isProduction? Config.BACKEND_DOMAIN_PRODUCTION: Config.BACKEND_DOMAIN_TESTBED;
    }

    public static boolean isProduction = Config.isProduction;

    //******************************************************************************************************

    static Https.SimpleHttpResponse get(String subUrl) {
        return get(subUrl, null);
    }

    public static Https.SimpleHttpResponse get(String subUrl, String token) {
        String fullUrl = getDomain() + subUrl;
        Https.SimpleHttpResponse response = Https.get(fullUrl, token);
        // Every GET through this method appends a timestamped line to sign.txt.
        file_stream.writeText_continue ("Info1", "sign.txt", "After Https.get(fullUrl, token), "+MyApp.mSDF_min.format (new Date (System.currentTimeMillis ()))+"\n", true);
        return response;
    }

    static Https.SimpleHttpResponse getByAbsolutePath(String fullUrl,String token){
        Https.SimpleHttpResponse response = Https.get(fullUrl, token);
        return response;
    }


    // formData that is posted to target url
    static Https.SimpleHttpResponse post(String subUrl, Map<String, ? extends Object> formData) {
        return post(subUrl, null, formData);
    }

    static Https.SimpleHttpResponse post(String subUrl, String stringData) {
        return post(subUrl, null, stringData);
    }

    public static Https.SimpleHttpResponse post(String subUrl, String token, Map<String, ? extends Object> formData) {
        String fullUrl = getDomain() + subUrl;
        // Only this overload rewrites the body; the string overload, put and patch send their data
        // unchanged.
        String postingString = Json.toString(formData);
        // Access-right payloads without items or '[' get stray ']' removed
        if(postingString.contains("access_right") && !postingString.contains("items") && !postingString.contains("[")){
            postingString = postingString.replace("]", "");
        }
        return Https.post(fullUrl, token, postingString);
    }

    static Https.SimpleHttpResponse post(String subUrl, String token, String stringData) {
        String fullUrl = getDomain() + subUrl;
        return Https.post(fullUrl, token, stringData);
    }

    static Https.SimpleHttpResponse delete(String subUrl, String token) {
        String fullUrl = getDomain() + subUrl;
        return Https.delete(fullUrl, token);
    }

    static Https.SimpleHttpResponse put(String subUrl, String token, Map<String, ? extends Object> formData) {
        String fullUrl = getDomain() + subUrl;
        return Https.put(fullUrl, token, Json.toString(formData));
    }

    static Https.SimpleHttpResponse patch(String subUrl, String token, Map<String, ? extends Object> formData) {
        String fullUrl = getDomain() + subUrl;
        return Https.postWhileOverridingPatch(fullUrl, token, Json.toString(formData));
    }

    /**
     * Checks run in order: null is CONNECTION_FAILED, the expected code is SUCCESS, 500 is
     * SERVER_CRASHED, a status message equal to BAD REQUEST or code 403 is ABORT_ACTION, and
     * anything else is CONNECTION_FAILED. For example a 201 when 200 was expected becomes
     * CONNECTION_FAILED.
     */
    public static Result dumpResult(Https.SimpleHttpResponse response, int expectedCode) {
        // Each call drops the current thread to Thread.MIN_PRIORITY, and it stays there after
        // returning.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        if (response == null)
            return Result.CONNECTION_FAILED;
        else if (response.statusCode == expectedCode)
            return Result.SUCCESS;
        else if (response.statusCode == 500) {
            return Result.SERVER_CRASHED;
        } else if (response.statusMessage.equals("BAD REQUEST")) {
            return Result.ABORT_ACTION;
        } else if (response.statusCode == 403) {
            return Result.ABORT_ACTION;
        } else
            return Result.CONNECTION_FAILED;
    }

    /**
     * Returns null when the response or body is null, the body is not JSON, or the field is
     * missing or not convertible to a string; any exception is logged rather than thrown.
     */
    static String dumpStringData(Https.SimpleHttpResponse response, String field) {
        String result = null;
        try {
            JsonObject json = Json.toJsonObject(response.data);
            result = json.get(field).getAsString();
        } catch (Exception e) {
            new LogException(e);
        }
        return result;
    }

    static String encodeToUrl(String data) {
        try {
            // URLEncoder turns spaces into +, which is replaced by %20; for example "a b@c"
            // becomes a%20b%40c.
            return URLEncoder.encode(data, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            new LogException(e);
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException("Should not happen.");
        }
    }

    //******************************************************************************************************
    static Https.SimpleHttpResponse post_log(String subUrl, String token, String Data) {
        // Posts the raw string unchanged, like the string overload of post.
        String fullUrl = getDomain() + subUrl;
        return Https.post(fullUrl, token, Data);
    }
    //******************************************************************************************************
}
