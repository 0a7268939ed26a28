/*
 * Wraps backend HTTP calls and response decoding as static helpers. getDomain picks the production
 * or testbed host from isProduction, and the path-based get, post, delete and patch methods
 * prepend that host and hand the request to Https. dumpResult and dumpStringData turn a
 * SimpleHttpResponse into a Result or a single string field. Every method except getDomain,
 * getByAbsolutePath and encodeToUrl first appends a Main or Sub entry line to Thread.txt, then
 * submits its work to a fresh cached thread pool and waits on the Future; only if that wait
 * succeeds does it append a matching _end line. The shorter get and post overloads forward to the
 * token-taking ones with a null token, so one such call passes through two pools.
 */
package com.melrato.keybutler.ota.api;

import android.os.Looper;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;
import com.melrato.keybutler.util.network.Https.SimpleHttpResponse;
import com.melrato.keybutler.util.process_handle.ProcessPriorityThreadFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

// Each call runs its work on a worker thread and blocks until the result is available.
public class Base_1 {
    static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Read afresh by getDomain and getByAbsolutePath on every call, so reassigning this public
     * field at runtime switches later requests between hosts and URL schemes; it starts with the
     * value from Config.
     */
    public static boolean isProduction = Config.isProduction;

    /**
     * Returns only the host part; the path-based methods concatenate a path starting with "/"
     * directly onto it, with nothing inserted between them.
     */
    static String getDomain() {
        return isProduction
                ? Config.BACKEND_DOMAIN_PRODUCTION
                : Config.BACKEND_DOMAIN_TESTBED;
    }

    /**
     * Runs get(path, null) on a new worker thread and blocks the caller until it completes, so the
     * request goes out without a token. Because get(path, null) itself submits to another pool and
     * waits, two worker threads take part in each call. Returns whatever that overload returns, or
     * null if the wait is interrupted or the task throws.
     */
    static Https.SimpleHttpResponse get(final String path) {
        // The label is Main only when running on the Android main looper thread; the timestamp
        // comes from MyApp.mSDF_min, and the final true argument is passed on every call to
        // writeText_continue.
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1","Thread.txt","Main: get(final String path)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }else{
            file_stream.writeText_continue("Info1","Thread.txt","Sub: get(final String path)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }

        // A new cached pool is created on each call, with threads from
        // ProcessPriorityThreadFactory(1); being a local, no pool is shared between calls.
        Executor executors = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(1));
        Future<SimpleHttpResponse> theResponse=((ExecutorService) executors).submit(new Callable<SimpleHttpResponse>() {
            @Override
            public SimpleHttpResponse call() {
                SimpleHttpResponse response;
                response = get(path, null);
                return  response;
            }
        });
        SimpleHttpResponse response;
        // Future.get blocks until the worker finishes, so a caller on the main thread waits for
        // the whole network round trip.
        try {
            response=theResponse.get();
        } catch (Exception e) {
            new LogException(e);
            return null;
        }

        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1","Thread.txt","Main: get(final String path)_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }else{
            file_stream.writeText_continue("Info1","Thread.txt","Sub: get(final String path)_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }
        return response;
    }

    /**
     * Sends a GET to getDomain() + path with the given token (null when reached from get(path)) on
     * a worker thread and returns Https.get's response, or null when the wait fails. Example: path
     * "/api/event/?is_read=False" is requested on the selected backend host with that query
     * unchanged.
     */
    static Https.SimpleHttpResponse get(final String path, final String token) {
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1","Thread.txt","Main: get(final String path, final String token)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }else{
            file_stream.writeText_continue("Info1","Thread.txt","Sub: get(final String path, final String token)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }

        Executor executors = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(1));
        Future<SimpleHttpResponse> theResponse=((ExecutorService) executors).submit(new Callable<SimpleHttpResponse>() {
            @Override
            public SimpleHttpResponse call() {
        return Https.get(getDomain() + path, token);
            }
        });
        SimpleHttpResponse response;
        try {
            response=theResponse.get();
        } catch (Exception e) {
            new LogException(e);
            return null;
        }

        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1","Thread.txt","Main: get(final String path, final String token)_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }else{
            file_stream.writeText_continue("Info1","Thread.txt","Sub: get(final String path, final String token)_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }
        return response;
    }

    /**
     * Takes a full URL, not a path, and calls Https.get directly on the calling thread, with no
     * worker pool and no Thread.txt logging.
     */
    static Https.SimpleHttpResponse getByAbsolutePath(String url, String token) {
        if (!isProduction)
            url = url.replaceFirst("^https", "http");
        return Https.get(url, token);
    }

    /**
     * Posts the map with no token by forwarding to post(path, null, kv) on a worker thread; with a
     * Map argument this selects the Map overload, so JSON serialization happens there.
     */
    static Https.SimpleHttpResponse post(final String path, final Map<String, ? extends Object> kv) {
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1","Thread.txt","Main: post(final String path, final Map<String, ? extends Object> map)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }else{
            file_stream.writeText_continue("Info1","Thread.txt","Sub: post(final String path, final Map<String, ? extends Object> map)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }

         Executor executors = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(1));
         Future<SimpleHttpResponse> theResponse=((ExecutorService) executors).submit(new Callable<SimpleHttpResponse>() {
          @Override
          public SimpleHttpResponse call() {
        SimpleHttpResponse response;
        response = post(path, null, kv);
                 return  response;
          }
          });
          SimpleHttpResponse response;
          try {
           response=theResponse.get();
          } catch (Exception e) {
            new LogException(e);
            return null;
          }

          if(Thread.currentThread() == Looper.getMainLooper().getThread()){
              file_stream.writeText_continue("Info1","Thread.txt","Main: post(final String path, final Map<String, ? extends Object> map)_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
          }else{
              file_stream.writeText_continue("Info1","Thread.txt","Sub: post(final String path, final Map<String, ? extends Object> map)_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
          }
          return response;
    }

    /**
     * Posts an already-serialized string body with no token by forwarding to post(path, null,
     * data), which resolves to the three-String overload; the body is sent as given, with no JSON
     * conversion here.
     */
    static Https.SimpleHttpResponse post(final String path, final String data) {
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1","Thread.txt","Main: post(final String path, final String json)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }else{
            file_stream.writeText_continue("Info1","Thread.txt","Sub: post(final String path, final String json)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }
        Executor executors = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(1));
        Future<SimpleHttpResponse> theResponse=((ExecutorService) executors).submit(new Callable<SimpleHttpResponse>() {
            @Override
            public SimpleHttpResponse call() {
        SimpleHttpResponse response;
         response = post(path, null, data);
                return  response;
            }
        });
        SimpleHttpResponse response;
        try {
            response=theResponse.get();
        } catch (Exception e) {
            new LogException(e);
            return null;
        }

        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1","Thread.txt","Main: post(final String path, final String json)_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }else{
            file_stream.writeText_continue("Info1","Thread.txt","Sub: post(final String path, final String json)_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }
        return response;
    }

    /**
     * Serializes kv with Json.toString inside the worker and posts it to getDomain() + path with
     * the token. A serialization or request that throws surfaces as an exception from the Future,
     * so the method returns null.
     */
    static SimpleHttpResponse post(final String path, final String token, final Map<String, ? extends Object> kv) {
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1","Thread.txt","Main: post(final String path, final String token, final Map<String, ? extends Object> map)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }else{
            file_stream.writeText_continue("Info1","Thread.txt","Sub: post(final String path, final String token, final Map<String, ? extends Object> map)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }

        Executor executors = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(1));
        Future<SimpleHttpResponse> theResponse=((ExecutorService) executors).submit(new Callable<SimpleHttpResponse>() {
            @Override
            public SimpleHttpResponse call() {
         return Https.post(getDomain() + path, token, Json.toString(kv));
            }
        });
        SimpleHttpResponse response;
        try {
            response=theResponse.get();
        } catch (Exception e) {
            new LogException(e);
            return null;
        }

        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1","Thread.txt","Main: post(final String path, final String token, final Map<String, ? extends Object> map)_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }else{
            file_stream.writeText_continue("Info1","Thread.txt","Sub: post(final String path, final String token, final Map<String, ? extends Object> map)_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }
        return response;
    }

    /**
     * Same flow as the Map overload, but data is sent unchanged as the body to getDomain() + path
     * with the token.
     */
    static SimpleHttpResponse post(final String path, final String token, final String data) {
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1","Thread.txt","Main: post(final String path, final String token, final String json)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }else{
            file_stream.writeText_continue("Info1","Thread.txt","Sub: post(final String path, final String token, final String json)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }
        Executor executors = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(1));
        Future<SimpleHttpResponse> theResponse=((ExecutorService) executors).submit(new Callable<SimpleHttpResponse>() {
            @Override
            public SimpleHttpResponse call() {
          return Https.post(getDomain() + path, token, data);
            }
        });
        SimpleHttpResponse response;
        try {
            response=theResponse.get();
        } catch (Exception e) {
            new LogException(e);
            return null;
        }

        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1","Thread.txt","Main: post(final String path, final String token, final String json)_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }else{
            file_stream.writeText_continue("Info1","Thread.txt","Sub: post(final String path, final String token, final String json)_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }
        return response;
    }

    /**
     * Issues Https.delete on getDomain() + path with the token on a worker thread and returns its
     * response, or null when the wait fails.
     */
    static SimpleHttpResponse delete(final String path, final String token) {
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1","Thread.txt","Main: delete(final String path, final String token)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }else{
            file_stream.writeText_continue("Info1","Thread.txt","Sub: delete(final String path, final String token)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }
        Executor executors = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(1));
        Future<SimpleHttpResponse> theResponse=((ExecutorService) executors).submit(new Callable<SimpleHttpResponse>() {
            @Override
            public SimpleHttpResponse call() {
                return Https.delete(getDomain() + path, token);
            }
        });
        SimpleHttpResponse response;
        try {
            response=theResponse.get();
        } catch (Exception e) {
            new LogException(e);
            return null;
        }

        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1","Thread.txt","Main: delete(final String path, final String token)_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }else{
            file_stream.writeText_continue("Info1","Thread.txt","Sub: delete(final String path, final String token)_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }
        return response;
    }

    /**
     * Serializes kv to JSON and sends it through Https.postWhileOverridingPatch to getDomain() +
     * path with the token, on a worker thread; the method that goes out on the wire is decided
     * inside Https.
     */
    static Https.SimpleHttpResponse patch(final String path, final String token, final Map<String, ? extends Object> kv) {
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1","Thread.txt","Main: patch(final String path, final String token, final Map<String, ? extends Object> map)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }else{
            file_stream.writeText_continue("Info1","Thread.txt","Sub: patch(final String path, final String token, final Map<String, ? extends Object> map)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }
        Executor executors = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(1));
        Future<SimpleHttpResponse> theResponse=((ExecutorService) executors).submit(new Callable<SimpleHttpResponse>() {
            @Override
            public SimpleHttpResponse call() {
                return Https.postWhileOverridingPatch(getDomain() + path, token, Json.toString(kv));
            }
        });
        SimpleHttpResponse response;
        try {
            response=theResponse.get();
        } catch (Exception e) {
            new LogException(e);
            return null;
        }

        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1","Thread.txt","Main: patch(final String path, final String token, final Map<String, ? extends Object> map)_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }else{
            file_stream.writeText_continue("Info1","Thread.txt","Sub: patch(final String path, final String token, final Map<String, ? extends Object> map)_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }
        return response;
    }

    /**
     * Classifies a response against the status the caller treats as success. With successCode 200,
     * a 200 gives SUCCESS, a 500 gives SERVER_CRASHED, and a 404 or a null response gives
     * CONNECTION_FAILED. The success check runs before the 500 check, so a successCode of 500
     * makes a 500 count as SUCCESS. If the wait on the worker fails, the method returns null
     * rather than a Result, which never equals Result.SUCCESS in callers' comparisons.
     */
    static Result dumpResult(final Https.SimpleHttpResponse response, final int successCode) {
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1","Thread.txt","Main: dumpResult(final SimpleHttpResponse response, final int successCode)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }else{
            file_stream.writeText_continue("Info1","Thread.txt","Sub: dumpResult(final SimpleHttpResponse response, final int successCode)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }
        Executor executors = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(1));
        Future<Result> theResponse=((ExecutorService) executors).submit(new Callable<Result>() {
            @Override
            public Result call() {
                Result theResp;
                // Checked first so statusCode is never read from a null response, which is what
                // the request helpers return when their own wait fails.
                if (response == null)
                    theResp= Result.CONNECTION_FAILED;
                else if (response.statusCode == successCode)
                    theResp= Result.SUCCESS;
                else if (response.statusCode == 500)
                    theResp= Result.SERVER_CRASHED;
                else
                    theResp= Result.CONNECTION_FAILED;
                return theResp;
            }
        });
        Result response_result;
        try {
            response_result=theResponse.get();
        } catch (Exception e) {
            new LogException(e);
            return null;
        }

        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1","Thread.txt","Main: dumpResult(final SimpleHttpResponse response, final int successCode)_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }else{
            file_stream.writeText_continue("Info1","Thread.txt","Sub: dumpResult(final SimpleHttpResponse response, final int successCode)_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }
        return response_result;
    }

    /**
     * Parses response.data as a JSON object and returns the value under dataKey as a string. Any
     * exception along the way, for example from a null response, is logged inside the task and
     * becomes null, so null stands for every failure.
     */
    static String dumpStringData(final Https.SimpleHttpResponse response, final String dataKey) {
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1","Thread.txt","Main: dumpStringData(final SimpleHttpResponse response, final String dataKey)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }else{
            file_stream.writeText_continue("Info1","Thread.txt","Sub: dumpStringData(final SimpleHttpResponse response, final String dataKey)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }
        Executor executors = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(1));
        Future<String> theResponse=((ExecutorService) executors).submit(new Callable<String>() {
            @Override
            public String call() {
                String retData;
                try {
                    retData= Json.toJsonObject(response.data).get(dataKey).getAsString();
                } catch (Exception e) {
                    new LogException(e);
                    retData=null;
                }
                return retData;
            }
        });
            String retData;
        try {
            // The task already catches its own exceptions, so this catch mainly sees interruption
            // of the wait itself.
            retData=theResponse.get();
        } catch (Exception e) {
            new LogException(e);
            return null;
        }

        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            file_stream.writeText_continue("Info1","Thread.txt","Main: dumpStringData(final SimpleHttpResponse response, final String dataKey)_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }else{
            file_stream.writeText_continue("Info1","Thread.txt","Sub: dumpStringData(final SimpleHttpResponse response, final String dataKey)_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        }
        return retData;
    }

    /**
     * Percent-encodes a value for a URL using UTF-8. URLEncoder writes spaces as "+", which are
     * then turned into "%20"; a literal plus was already encoded as "%2B" and is unaffected, so "a
     * b+c" becomes "a%20b%2Bc".
     */
    static String encodeToUrl(final String data) {
        try {
            return URLEncoder.encode(data, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            new LogException(e);
            // Every Java platform must support UTF-8, so this branch is not reached in
            // practice.
            throw new RuntimeException("Should not happen.");
        }
    }
}
