/*
 * Sends JSON-oriented HTTP requests with HttpURLConnection and wraps each reply in a
 * SimpleHttpResponse holding the status code, the status message and the body text. Each public
 * verb method gets a connection from a matching prepare helper, which sets the method, the headers
 * and an optional "Token" authorization. The verb method then connects, writes any UTF-8 body, and
 * passes the connection to makeResponse before disconnecting. get and the three-argument post run
 * their work on a shared cached thread pool but wait for it, so callers still get the result
 * synchronously; delete, put and postWhileOverridingPatch run on the calling thread. Most methods
 * append start and end lines to a thread log file, and failures are logged through LogException
 * and returned as null.
 */
package com.melrato.keybutler.util.network;

import android.os.Build;
import android.os.Looper;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.debug.MyLog;
import com.melrato.keybutler.util.process_handle.ProcessPriorityThreadFactory;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

import org.apache.commons.io.IOUtils;

/**
 * HTTP helpers built on HttpURLConnection.
 */

public class Https_2 {
    private static final String TAG = Https_2.class.getSimpleName();
    /**
     * Charset name used both to encode request bodies into bytes and to decode response bodies
     * back into text.
     */
    private static final String UTF_8 = "UTF-8";
    /**
     * Shared pool for get and the three-argument post. A cached pool creates threads on demand and
     * reuses idle ones, so concurrent calls each get a worker instead of queueing. Its threads
     * come from ProcessPriorityThreadFactory built with argument 1.
     */
    static  final ExecutorService executor = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(1));
    /**
     * Holds the task most recently submitted by get or post. Each call overwrites it, so with
     * concurrent calls it refers to whichever call submitted last, not to a particular caller's
     * request.
     */
    public static Future<SimpleHttpResponse> future;
    /**
     * POST data to url -
     * @param url Target url
     * @param token "User Token"
     * @param data body part
     */
    public static SimpleHttpResponse post(final String url, final String token,
                                          final String data) {
        // Records entry into post in the thread log. The line starts with "Main: " when the caller
        // is the main looper's thread and "Sub: " otherwise, and ends with a timestamp formatted
        // by MyApp.mSDF_min; the other methods use the same pattern for their start and end lines.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "post(final String url, final String token, " +
                    "final String data)" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "post(final String url, final String token, " +
                    "final String data)" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        // The request runs inside a Callable on the shared executor. The local task keeps this
        // call's own future, because another thread may replace the static field before task.get()
        // below.
        final Future<SimpleHttpResponse> task = future = executor.submit(new Callable<SimpleHttpResponse>() {
            @Override
            public SimpleHttpResponse call() {
                HttpURLConnection connection = null;
                try {
                    URL u = new URL(url);
                    // The content length is the UTF-8 byte count, not the character count. For
                    // {"a":"é"} the string has 9 characters but d has 10 bytes, because é encodes
                    // to two. A null data throws here, and the catch returns null.
                    byte[] d = data.getBytes(UTF_8);
                    // The headers and fixed-length mode must all be set before connect(), because
                    // HttpURLConnection rejects header changes once it is connected.
                    connection = preparePostConnection(u, token, d.length);
                    connection.connect();

                    // Exactly d.length bytes must be written to match the fixed-length mode set in
                    // preparePostConnection. Closing the stream finishes the request body before
                    // the response is read.
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.write(d);
                    wr.close();
                    // makeResponse reads the whole body into a String, so the returned object
                    // stays usable after the finally block disconnects.
                    return makeResponse(connection);
                } catch (Throwable e) {
                    // Any failure, such as a malformed URL, a network error or a null data string,
                    // is logged and turned into a null result instead of an exception. task.get()
                    // below therefore normally completes without an ExecutionException.
                    new LogException(e);
                    return null;
                } finally {
                    // Disconnect runs on both success and failure. Errors from it are swallowed so
                    // they cannot replace the value already being returned.
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Throwable t) { /* do nothing */ }
                    }
                }
            }
        });
        SimpleHttpResponse response = null;
        try {
            // The caller blocks here until the worker finishes, so post behaves synchronously even
            // though the I/O runs on a pool thread. An interrupt or execution failure is logged
            // and yields null, and the end log below is skipped.
            response = task.get();
        } catch (Exception e) {
            new LogException(e);
            return null;
        }
        // The end entry is written both for a real response and for a null returned from inside
        // the task.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "post(final String url, final String token, " +
                    "final String data)_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "post(final String url, final String token, " +
                    "final String data)_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        return response;
    }

    /**
     * GET from url.
     *
     * @param url   Target url
     * @param token Authorization token
     * @return Response from server.
     */
    public static SimpleHttpResponse get(final String url, final String token) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "get(final String url, final String token)" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "get(final String url, final String token)" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        // Same pattern as post: the GET runs on the shared executor while the caller waits on
        // task.get() below, and any failure inside is logged and returned as null.
        final Future<SimpleHttpResponse> task = future = executor.submit(new Callable<SimpleHttpResponse>() {
            @Override
            public SimpleHttpResponse call() {
                MyLog.d(TAG, "GET from " + url);
                HttpURLConnection connection = null;

                try {
                    URL u = new URL(url);
                    // Despite the variable name, this holds the backend domain string from Infos.
                    // It is used only as a substring to recognise requests sent to that backend.
                    String Backend_api_key = Infos.singleton().getBackendDomain();
                    // The value sent in the X-API-Key header is this fixed string.
                    String header_api_key = "YOUR_API_KEY";
                    connection = prepareGetConnection(u, token);
                    // Only a URL whose full external text contains the backend domain gets the
                    // X-API-Key header. The match can fall anywhere in the text, including the
                    // path or query; other URLs receive only the optional Authorization header.
                    if (u.toExternalForm().contains(Backend_api_key))
                        connection.setRequestProperty("X-API-Key", header_api_key);
                    // The extra header must be added before connect(), which is why it is set
                    // between preparing the connection and connecting it.
                    connection.connect();
                    return makeResponse(connection);

                } catch (Throwable e) {
                    new LogException(e);
                    return null;
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Throwable t) { /* do nothing */ }
                    }
                }
            }
        });
        SimpleHttpResponse response = null;
        try {
            // Blocks until the worker finishes. An interruption or execution failure is logged and
            // returns null without writing the end log.
            response = task.get();
        } catch (Exception e) {
            new LogException(e);
            return null;
        }
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "get(final String url, final String token)_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "get(final String url, final String token)_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        return response;
    }

    /**
     * Convenience overload that sends the GET without an Authorization header.
     */
    public static SimpleHttpResponse get(String url) {
        return get(url, null);
    }

    /**
     * Sends a POST with an empty body, so the fixed content length is 0.
     */
    public static SimpleHttpResponse post(String url, String token) {
        return post(url, token, "");
    }

    /**
     * Unlike get and post, this runs the request directly on the calling thread rather than on the
     * executor.
     */
    public static SimpleHttpResponse delete(String url, String token) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "delete(String url, String token)" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "delete(String url, String token)" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        MyLog.d(TAG, "DELETE from " + url);
        HttpURLConnection connection = null;

        try {
            URL u = new URL(url);
            connection = prepareDeleteConnection(u, token);
            connection.connect();
            // On success the method returns here, so the end log and the final null below are
            // reached only after an exception.
            return makeResponse(connection);

        } catch (Exception e) {
            // The exception is logged and swallowed. Control then falls through the finally block
            // to the end log and a null return.
            new LogException(e);
        } finally {
            if (connection != null) {
                // Unlike in get and post, disconnect here is not wrapped, so an exception from it
                // would propagate to the caller.
                connection.disconnect();
            }
        }
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "delete(String url, String token)_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "delete(String url, String token)_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        return null;
    }

    /**
     * Same steps as the post task, but executed synchronously on the calling thread with the PUT
     * method. It also logs the full request body through MyLog.
     */
    public static SimpleHttpResponse put(String url, String token, String data) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "put(String url, String token, String data)" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "put(String url, String token, String data)" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        MyLog.d(TAG, "PUT to " + url);
        MyLog.d(TAG, "PUT data = " + data);
        HttpURLConnection connection = null;
        try {
            URL u = new URL(url);
            // As in post, the fixed content length is the UTF-8 byte count of data, and a null
            // data makes the catch produce a null return.
            byte[] d = data.getBytes(UTF_8);
            connection = preparePutConnection(u, token, d.length);
            connection.connect();

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.write(d);
            wr.close();

            // Returning here skips the end log, which is written only when an exception was
            // caught.
            return makeResponse(connection);
        } catch (Exception e) {
            new LogException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "put(String url, String token, String data)_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "put(String url, String token, String data)_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        return null;
    }

    /**
     * POST data to url with X-HTTP-Method-Override: PATCH
     * @param url Target url
     * @param token "User Token"
     * @param data body part
     */
    public static SimpleHttpResponse postWhileOverridingPatch(String url, String token, String data) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "postWhileOverridingPatch" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "postWhileOverridingPatch" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        MyLog.d(TAG, "POST(PATCH) to " + url);
        MyLog.d(TAG, "POST(PATCH) data = " + data);
        HttpURLConnection connection = null;
        try {
            URL u = new URL(url);
            byte[] d = data.getBytes(UTF_8);
            // The request goes out as POST. The PATCH intent travels only in the
            // X-HTTP-Method-Override header set by the helper, so the server must honour that
            // header for the call to act as PATCH.
            connection = preparePostConnectionWhileOverridingPatch(u, token, d.length);
            connection.connect();

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.write(d);
            wr.close();

            // As with put, a successful call returns here, and only the exception path reaches the
            // end log and the null return.
            return makeResponse(connection);
        } catch (Exception e) {
            new LogException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "postWhileOverridingPatch_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "postWhileOverridingPatch_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        return null;
    }

    /**
     * Asks the server to close the connection after each request instead of keeping it alive.
     */
    private static void preventEOFException(HttpURLConnection connection) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "preventEOFException" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "preventEOFException" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        // The header is added only when SDK_INT is above HONEYCOMB_MR2, that is on API 14 and
        // later. On older releases, requests keep the default connection handling.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            connection.setRequestProperty("Connection", "close");
        }
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "preventEOFException_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "preventEOFException_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
    }

    /**
     * Configures a GET connection without connecting it. get then adds the optional X-API-Key
     * header and calls connect().
     */
    private static HttpURLConnection prepareGetConnection(URL url, String token)
            throws IOException {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "prepareGetConnection" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "prepareGetConnection" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        // openConnection only creates the connection object. No network traffic happens until
        // connect() in the caller, so the settings below still take effect.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        // doOutput false means no request body is sent with the GET.
        connection.setDoOutput(false);
        preventEOFException(connection);

        // Token
        if (token != null) {
            // A null token leaves the header out entirely. Otherwise the value is the word Token,
            // a space and the token, so token abc123 becomes "Token abc123".
            connection.setRequestProperty("Authorization", "Token " + token);
        }
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "prepareGetConnection_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "prepareGetConnection_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        return connection;
    }

    /**
     * Configures a POST but does not connect it. The caller must connect and then write exactly
     * contentLength bytes.
     */
    private static HttpURLConnection preparePostConnection(URL url, String token,
                                                           int contentLength) throws IOException {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "preparePostConnection" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "preparePostConnection" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        // Declares the body as JSON and asks for JSON back. The body itself is whatever string
        // post received; no JSON check is made.
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");

        connection.setDoInput(true);
        connection.setDoOutput(true);
        // Fixed-length mode streams the body without buffering and sends exactly this
        // Content-Length. Writing more or fewer bytes than contentLength makes the write or close
        // fail, and post then reports null.
        connection.setFixedLengthStreamingMode(contentLength);
        // Disables caching for this request.
        connection.setUseCaches(false);
        preventEOFException(connection);

        //Token.
        if (token != null) {
            connection.setRequestProperty("Authorization", "Token " + token);
        }
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "preparePostConnection_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "preparePostConnection_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        return connection;
    }

    private static HttpURLConnection prepareDeleteConnection(URL url, String token) throws IOException {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "prepareDeleteConnection" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "prepareDeleteConnection" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // DELETE is sent without a body and without Content-Type or Accept headers.
        connection.setRequestMethod("DELETE");
        connection.setDoInput(true);
        connection.setDoOutput(false);
        preventEOFException(connection);
        // Token
        if (token != null) {
            connection.setRequestProperty("Authorization", "Token " + token);
        }
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "prepareDeleteConnection_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "prepareDeleteConnection_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        return connection;
    }

    private static HttpURLConnection preparePutConnection(URL url, String token,
                                                          int contentLength) throws IOException {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "preparePutConnection" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "preparePutConnection" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The setup matches preparePostConnection apart from the PUT method, so the same
        // fixed-length rule applies to the body written by put.
        connection.setRequestMethod("PUT");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(contentLength);
        connection.setUseCaches(false);
        preventEOFException(connection);

        //Token.
        if (token != null) {
            connection.setRequestProperty("Authorization", "Token " + token);
        }
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "preparePutConnection_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "preparePutConnection_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        return connection;
    }

    /**
     * Open a POST connection that asks the server to treat it as PATCH.
     *
     * @param url Target url
     * @param token "User Token"
     * @param contentLength Body content length.
     */
    private static HttpURLConnection preparePostConnectionWhileOverridingPatch(URL url, String token, int contentLength) throws IOException {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "preparePostConnectionWhileOverridingPatch" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "preparePostConnectionWhileOverridingPatch" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        // Added with the JSON headers before connect(). The request line itself stays POST.
        connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");

        connection.setDoInput(true);
        connection.setDoOutput(true);
        // The same fixed-length rule as in preparePostConnection applies, so
        // postWhileOverridingPatch must write exactly contentLength bytes.
        connection.setFixedLengthStreamingMode(contentLength);
        connection.setUseCaches(false);
        preventEOFException(connection);

        //Token.
        if (token != null) {
            connection.setRequestProperty("Authorization", "Token " + token);
        }
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "preparePostConnectionWhileOverridingPatch_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "preparePostConnectionWhileOverridingPatch_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        return connection;
    }

    /**
     * Extract data from HTTPS connection instance
     *
     * @param connection HttpURLConnection instance, which execute connect() before.
     * @return the response, or null on failure
     */
    private static SimpleHttpResponse makeResponse(HttpURLConnection connection){
        try {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "makeResponse" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            } else {
                file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "makeResponse" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            }

            SimpleHttpResponse response = new SimpleHttpResponse();
            // getResponseCode sends the request if needed and blocks for the status line. It
            // returns -1 if the reply is not valid HTTP. An I/O failure here is caught by the
            // outer block, and makeResponse then returns null.
            response.statusCode = connection.getResponseCode();
            response.statusMessage = connection.getResponseMessage();

            try {
                // The hundreds digit chooses the stream. 204 / 100 = 2 reads the input stream,
                // while 404 / 100 = 4, 301 / 100 = 3 and -1 / 100 = 0 all read the error stream.
                boolean err = (response.statusCode / 100 == 2) ? false : true;
                // getErrorStream returns null when the server sent no error body. Reading then
                // fails, and the inner catch leaves data at its empty default while the status
                // code and message are still returned.
                InputStream in = (err) ?
                        new BufferedInputStream(connection.getErrorStream()) :
                        new BufferedInputStream(connection.getInputStream());
                // IOUtils.toString reads to the end of the stream and decodes it as UTF-8. The
                // stream is not closed here; disconnect() in the caller releases the connection.
                response.data = IOUtils.toString(in, UTF_8);
            } catch (Exception e) {
                new LogException(e);
            }
            // Only status 500 is logged at error level; every other status, including other 5xx
            // codes, goes to debug.
            if (response.statusCode == 500) {
                MyLog.e(TAG, "Status code = " + response.statusCode);
            } else {
                MyLog.d(TAG, "Status code = " + response.statusCode);
            }
            MyLog.d(TAG, "Data = " + response.data);

            // The success path returns without writing the makeResponse end entry; that entry is
            // written only in the catch below.
            return response;
        } catch (Exception e) {
            // Reached when getResponseCode or getResponseMessage throws. The calling verb method
            // then returns null as well.
            new LogException(e);
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                file_stream.writeText_continue("Info1", "Thread.txt", "Main: " + "makeResponse_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            } else {
                file_stream.writeText_continue("Info1", "Thread.txt", "Sub: " + "makeResponse_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            }
            return null;
        }
    }

    /**
     * Plain holder filled by makeResponse. Its fields are public and mutable, and the defaults
     * remain when parts of the response could not be read.
     */
    public static class SimpleHttpResponse {
        /**
         * -1 marks a code that was never read; getResponseCode also returns -1 for a reply that is
         * not valid HTTP.
         */
        public int statusCode = -1;
        public String statusMessage = "";
        /**
         * Stays empty when the body could not be read, so this field alone cannot tell an empty
         * body apart from a failed read.
         */
        public String data = "";
    }
}
