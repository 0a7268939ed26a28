/*
 * Sends a blocking HTTP GET with Apache HttpClient and wraps the status code, reason phrase and
 * body in a ServerResponse. get builds a new client for each call and shuts down its connection
 * manager whether or not the request succeeds. Any exception yields null, while a status other
 * than 200 still yields a response object.
 */
package com.melrato.keybutler.util.network;

import com.melrato.keybutler.util.debug.MyLog;

import java.io.IOException;

import nfc.api.general_fun.LogException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Http {
    private Http() { }

    public static final String TAG = "Http";

    /**
     * content stays "default" when the status is not 200 or the response has no entity.
     */
    public static class ServerResponse {
        public int statusCode = 0;
        public String statusMessage = "default";
        public String content = "default";
    }

    public static ServerResponse get(String uri) {
        ServerResponse sr = null;
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet httpGet = new HttpGet(uri);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            sr = makeResponse(httpResponse);
        }
        catch (Exception e) {
            new LogException(e, "ServerResponse get");
            sr = null;
        }
        finally {
            // Runs even after an exception, so the connections are released on every path.
            httpClient.getConnectionManager().shutdown();
        }

        return sr;
    }

    private static ServerResponse makeResponse(HttpResponse httpResponse) throws ParseException, IOException {
        ServerResponse sr = new ServerResponse();
        sr.statusCode = httpResponse.getStatusLine().getStatusCode();
        sr.statusMessage = httpResponse.getStatusLine().getReasonPhrase();
        // Only a 200 response has its body read: a 404 gives statusCode 404, its reason phrase and
        // content "default".
        if (sr.statusCode == HttpStatus.SC_OK) {
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) sr.content = EntityUtils.toString(entity);
        }
        // The full body is logged, however large it is.
        MyLog.i(TAG, "status code = " + sr.statusCode);
        MyLog.i(TAG, "status message = " + sr.statusMessage);
        MyLog.i(TAG, "content = " + sr.content);
        return sr;
    }
}
