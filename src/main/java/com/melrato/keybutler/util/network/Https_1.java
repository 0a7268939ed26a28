package com.melrato.keybutler.util.network;

import android.os.Build;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.debug.MyLog;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

import org.apache.commons.io.IOUtils;

/**
 * This class contains static method that you can use to access web API by HTTP GET/POST/PUT/DELETE
 *
 * After GET, POST, PUT or DELETE, result JSON data will place to attribute('data') in the return value as string
 *
 */
public class Https_1{
    private static final String TAG = Https_1.class.getSimpleName();

    private static final String UTF_8 = "UTF-8";

    final static ExecutorService executor = Executors.newCachedThreadPool(Executors
            .defaultThreadFactory());
    public static Future<SimpleHttpResponse> future = null;

    /**
     * GET from given URL
     *
     * @param urlString URL
     * @param token If you are using web API token authentication, use this. Otherwise use null
     * @return SimpleHttpResponse, if it return null, get(urlString, auth_token) will be failed.
     */
    public static SimpleHttpResponse get(String urlString, String token) {
        MyLog.d(TAG, "GET from " + urlString);
        HttpURLConnection con = null;
        SimpleHttpResponse res = null;
        URL u = null;
        try {
            u = new URL(urlString);

            // Each step is appended to a trace file with a timestamp, so the time spent preparing,
            // connecting and reading can be compared.
            file_stream.writeText_continue("Info1", "sign.txt", "Before prepareGetConnection(u, token):" +urlString+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+ "\n", true);
            con = prepareGetConnection(u, token);
            file_stream.writeText_continue("Info1", "sign.txt", "After prepareGetConnection(u, token) " +urlString+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+ "\n", true);

            // the API key is only sent to the app's own backend
            if(isBackendHost(u)){
                con.setRequestProperty("X-API-Key", "YOUR_API_KEY");
            }
            con.connect();
            file_stream.writeText_continue("Info1", "sign.txt", "After connect: "
                    + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+ "\n", true);

            res = makeResponse(con);

        }
        catch(Throwable e) {
            file_stream.writeText_continue("Info1", "sign.txt", "Exception: " + e.toString() + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+ "\n", true);
            new LogException(e);
        }
        finally {
            try {
                // Cleanup errors are only traced, so they cannot replace the result already
                // computed.
                if (con != null) { con.disconnect(); }
            } catch(Throwable e) {
                file_stream.writeText_continue("Info1", "sign.txt", "final exception: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+ "\n", true);
            }
        }
        return res;
    }

    /**
     * GET from given URL not using authentication
     *
     * @param urlString URL
     * @return SimpleHttpResponse, if it return null, get(urlString) will be failed.
     */
    public static SimpleHttpResponse get(String urlString) {
        // Passes a null token, so no Authorization header is sent.
        return get(urlString, null);
    }

    /**
     * POST to given URL. POST with content-type='application/json'
     *
     * @param urlString URL
     * @param token If you are using web API token authentication, use this. Otherwise use null
     * @param data POST data in String. Not used in content-type='multipart/form-data'
     * @return SimpleHttpResponse, if it return null, post(urlString, auth_token) will be failed.
     */
    public static SimpleHttpResponse post(String urlString, String token, String data) {
        MyLog.d(TAG, "POST to " + urlString);
        MyLog.d(TAG, "POST data = " + data);
        HttpURLConnection con = null;
        SimpleHttpResponse res = null;
        try{
            URL u = new URL(urlString);
            // Encoding before the connection is prepared gives the exact length needed for
            // fixed-length streaming. A null data string throws here, and the method returns null.
            byte[] d = data.getBytes(UTF_8);
            con = preparePostConnection(u, token, d.length);

            // Request properties must be set before connect(), because HttpURLConnection rejects
            // them once the connection is open.
            if(isBackendHost(u)){
                con.setRequestProperty("X-API-Key", "YOUR_API_KEY");
            }
            con.connect();
            // With fixed-length streaming, the body can only be written after connect() and must
            // be closed before the response is read.
            DataOutputStream os = new DataOutputStream(con.getOutputStream());
            os.write(d);
            os.close();
            res = makeResponse(con);

        }
        catch(Exception e) {
            new LogException(e);
        }
        finally {
            if (con!=null) { con.disconnect(); }
        }
        return res;
    }

    /**
     * POST to given URL not using authentication. POST with content-type='application/json'
     *
     * @param urlString URL
     * @param data POST data in String. Not used in content-type='multipart/form-data'
     * @return SimpleHttpResponse, if it return null, post(urlString, auth_token) will be failed.
     */
    public static SimpleHttpResponse post(String urlString, String data) {
        return post(urlString, null, data);
    }

    /**
     * DELETE from given URL
     *
     * @param urlString URL
     * @param token If you are using web API token authentication, use this. Otherwise use null
     * @return SimpleHttpResponse, if it return null, delete(urlString, auth_token) will be failed.
     */
    public static SimpleHttpResponse delete(String urlString,String token) {
        MyLog.d(TAG, "DELETE from " + urlString);
        HttpURLConnection con = null;
        SimpleHttpResponse res = null;
        try {
            URL u;
            // A malformed URL or a failed openConnection returns null immediately. con is still
            // null in that case, so the finally block has nothing to disconnect.
            try {
                u = new URL(urlString);
                con = prepareDeleteConnection(u, token);
            } catch (Exception e) {
                new LogException(e);
                return null;
            }
            if(isBackendHost(u)){
                con.setRequestProperty("X-API-Key", "YOUR_API_KEY");
            }
            con.connect();
            res = makeResponse(con);
        }
        catch(Exception e) {
            new LogException(e);
        }
        finally {
            if (con!=null) { con.disconnect(); }
        }
        return res;
    }

    /**
     * PUT to given URL. PUT with content-type='application/json'
     *
     * @param urlString URL
     * @param token If you are using web API token authentication, use this. Otherwise use null
     * @param data PUT data in String. Not used in content-type='multipart/form-data'
     * @return SimpleHttpResponse, if it return null, put(urlString, auth_token) will be failed.
     */
    public static SimpleHttpResponse put(String urlString,String token, String data) {
        MyLog.d(TAG, "PUT to " + urlString);
        MyLog.d(TAG, "PUT data = " + data);
        HttpURLConnection con = null;
        SimpleHttpResponse res = null;
        try{
            URL u;
            byte[] d;
            try {
                u = new URL(urlString);
                // A null data string fails here and returns null before any connection is opened.
                d = data.getBytes(UTF_8);
                con = preparePutConnection(u, token, d.length);
            } catch (Exception e) {
                new LogException(e);
                return null;
            }
            if(isBackendHost(u)){
                con.setRequestProperty("X-API-Key", "YOUR_API_KEY");
            }
            con.connect();
            DataOutputStream os = new DataOutputStream(con.getOutputStream());
            os.write(d);
            os.close();
            res = makeResponse(con);
        }
        catch(Exception e) {
            new LogException(e);
        }
        finally {
            if (con!=null) { con.disconnect(); }
        }

        return res;
    }

    /**
     * POST to given URL. POST with content-type='application/json' and append 'X-HTTP-Method-Override:PATCH' to the header
     *
     * @param urlString URL
     * @param token If you are using web API token authentication, use this. Otherwise use null
     * @param data POST data in String. Not used in content-type='multipart/form-data'
     * @return SimpleHttpResponse, if it return null, postWhileOverridingPatch(urlString, auth_token, data) will be failed.
     */
    public static SimpleHttpResponse postWhileOverridingPatch(String urlString, String token, String data) {
        MyLog.d(TAG, "POST(PATCH) to " + urlString);
        MyLog.d(TAG, "POST(PATCH) data = " + data);
        HttpURLConnection con = null;
        SimpleHttpResponse res = null;

        try{
            URL u;
            byte[] d;
            try {
                u = new URL(urlString);
                d = data.getBytes(UTF_8);
                con = preparePostConnectionWhileOverridingPatch(u, token, d.length);
            } catch (Exception e) {
                new LogException(e);
                return null;
            }
            if(isBackendHost(u)){
                con.setRequestProperty("X-API-Key", "YOUR_API_KEY");
            }
            con.connect();
            DataOutputStream os = new DataOutputStream(con.getOutputStream());
            os.write(d);
            os.close();
            res = makeResponse(con);
        }
        catch(Exception e) {
            new LogException(e);
        }
        finally {
            if (con!=null) { con.disconnect(); }
        }

        return res;
    }

    private static boolean isBackendHost(URL u) {
        String domain = Infos.singleton().getBackendDomain();
        if (domain == null) { return false; }
        domain = domain.trim();
        int scheme = domain.indexOf("://");
        // Skips past "://" so that only the authority and whatever follows it remain.
        if (scheme >= 0) { domain = domain.substring(scheme + 3); }
        // Each pass cuts at the first occurrence of its character, so path, query, fragment and
        // port are all removed whatever order they appear in.
        for (char c : new char[]{'/', '?', '#', ':'}) {
            int idx = domain.indexOf(c);
            if (idx >= 0) { domain = domain.substring(0, idx); }
        }
        String host = u.getHost();
        if (domain.isEmpty() || host == null) { return false; }
        host = host.toLowerCase(Locale.ROOT);
        domain = domain.toLowerCase(Locale.ROOT);
        // The leading dot means a match must fall on a label boundary, not just share a suffix.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Above API 13 every request asks the server to close the connection after responding, so no
     * pooled keep-alive connection is reused.
     */
    private static void preventEOFException(HttpURLConnection con) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            con.setRequestProperty("Connection", "close");
        }
    }

    private static HttpURLConnection prepareGetConnection(URL u, String token) throws IOException {
        HttpURLConnection con = (HttpURLConnection)u.openConnection();
        con.setConnectTimeout(2000);
        con.setRequestMethod("GET");
        con.setDoInput(true);
        con.setDoOutput(false);
        preventEOFException(con);
        if (token != null) {
            // Requests with a null token are sent without an Authorization header. Otherwise the
            // "Token <value>" scheme is used.
            con.setRequestProperty("Authorization", "Token "+token);
        }
        return con;
    }

    private static HttpURLConnection preparePostConnection(URL u, String token, int d_len) throws IOException {
        file_stream.writeText_continue("Info1", "sign.txt", "Start preparePostConnection, " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+ "\n", true);
        HttpURLConnection con = (HttpURLConnection)u.openConnection();
        con.setConnectTimeout(2000);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        con.setDoInput(true);
        con.setDoOutput(true);
        // The declared length is the byte count of the UTF-8 body, not its character count ("é" is
        // 1 char but 2 bytes). Writing a different number of bytes makes the stream fail.
        con.setFixedLengthStreamingMode(d_len);
        con.setUseCaches(false);
        preventEOFException(con);
        if (token != null) {
            con.setRequestProperty("Authorization", "Token "+token);
        }
        return con;
    }

    private static HttpURLConnection prepareDeleteConnection(URL u, String token) throws IOException {
        HttpURLConnection con = (HttpURLConnection)u.openConnection();
        con.setConnectTimeout(2000);
        con.setRequestMethod("DELETE");
        con.setDoInput(true);
        con.setDoOutput(false);
        preventEOFException(con);
        if (token != null) {
            con.setRequestProperty("Authorization", "Token "+token);
        }
        return con;
    }

    private static HttpURLConnection preparePutConnection(URL u, String token, int d_len) throws IOException {
        HttpURLConnection con = (HttpURLConnection)u.openConnection();
        con.setConnectTimeout(2000);
        con.setRequestMethod("PUT");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setFixedLengthStreamingMode(d_len);
        con.setUseCaches(false);
        preventEOFException(con);
        if (token != null) {
            con.setRequestProperty("Authorization", "Token "+token);
        }
        return con;
    }

    private static HttpURLConnection preparePostConnectionWhileOverridingPatch(URL u, String token, int d_len) throws IOException {
        HttpURLConnection con = (HttpURLConnection)u.openConnection();
        con.setConnectTimeout(2000);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        // HttpURLConnection's setRequestMethod does not accept "PATCH", so the request goes out as
        // POST and the header asks the server to treat it as PATCH.
        con.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setFixedLengthStreamingMode(d_len);
        con.setUseCaches(false);
        preventEOFException(con);
        if (token != null) {
            con.setRequestProperty("Authorization", "Token "+token);
        }
        return con;
    }


    /**
     * Defaults stand for "not received": -1 for the code and empty strings for the message and
     * body.
     */
    public static class SimpleHttpResponse {
        public int statusCode = -1;
        public String statusMessage = "";
        public String data = "";
    }

    /**
     * Returns null only when the status line cannot be read. A failure while reading the body
     * still returns the response with its status and an empty data string.
     */
    private static SimpleHttpResponse makeResponse(HttpURLConnection con){
        SimpleHttpResponse res = null;
        try {
            res = new SimpleHttpResponse();
            file_stream.writeText_continue("Info1", "sign.txt", "After SimpleHttpResponse res " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+ "\n", true);
            InputStream inSt = null;

            con.setConnectTimeout(2000);
            con.setReadTimeout(2000);
            // statusCode stays -1 only if this call fails, and then the whole method returns null.
            res.statusCode = con.getResponseCode();
            file_stream.writeText_continue("Info1", "sign.txt", "After Sres.statusCode " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+ "\n", true);
            res.statusMessage = con.getResponseMessage();
            file_stream.writeText_continue("Info1", "sign.txt", "res.statusMessage: "+ res.statusMessage + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+ "\n", true);

            try {
                // 2xx responses carry the body in the input stream, others in the error stream
                inSt = (res.statusCode / 100 == 2) ? new BufferedInputStream(con.getInputStream()) : new BufferedInputStream(con.getErrorStream());
                file_stream.writeText_continue("Info1", "sign.txt", "before res.data, "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+ "\n", true);

                res.data = IOUtils.toString(inSt, UTF_8);
                file_stream.writeText_continue("Info1", "sign.txt", "After res.data, "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+ "\n", true);
            }catch (Throwable e){
                file_stream.writeText_continue("Info1", "sign.txt", "Excpetion : "+ e.toString()+MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+ "\n", true);
                new LogException(e);
            }
            // Only 500 is logged as an error. Other non-2xx codes are logged at debug level like
            // successes.
            if(res.statusCode == 500){
                file_stream.writeText_continue("Info1", "sign.txt", "res.statusCode == 500 "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+ "\n", true);
                MyLog.e(TAG, "Status code = " + res.statusCode);
            }else {
                file_stream.writeText_continue("Info1", "sign.txt", "res.statusMessage: "+ res.statusMessage + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+ "\n", true);
                MyLog.d(TAG, "Status code = " + res.statusCode);
            }

            MyLog.d(TAG, "Data = " + res.data);
            file_stream.writeText_continue("Info1", "sign.txt", "Before return res, "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+ "\n", true);
            return res;
        } catch (java.lang.Throwable e) {
            file_stream.writeText_continue("Info1", "sign.txt", "Excpetion : "+ e.toString() + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+ "\n", true);
            new LogException(e);
            file_stream.writeText_continue("Info1", "sign.txt", "Before return null, "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+ "\n", true);
            return null;
        }
    }

}
