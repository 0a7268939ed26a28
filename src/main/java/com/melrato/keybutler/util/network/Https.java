/*
 * Sends GET, POST, PUT, DELETE and PATCH-by-override requests and turns each reply into a
 * SimpleHttpResponse with status code, status message and body text. Each public method parses the
 * URL and calls a matching prepare helper to get an unconnected connection. It then adds an
 * X-API-Key header when the URL contains the backend domain from Infos, applies MyApp.Wait_Time as
 * both timeouts, connects, writes any body and hands the connection to makeResponse before
 * disconnecting. A null return means the request itself threw, while a status of -2 means
 * makeResponse failed. Only get retries, once, after a -2.
 */
package com.melrato.keybutler.util.network;

import android.os.Build;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.debug.MyLog;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

import org.apache.commons.io.IOUtils;

public class Https {
    private final static String TAG = Https.class.getSimpleName();

    private static final String UTF_8 = "UTF-8";

    /**
     * Callers get "" rather than null for message and data when nothing is read. The status code
     * stays -1 until makeResponse sets it, and -2 marks a failure inside makeResponse.
     */
    public static class SimpleHttpResponse {
        public int statusCode = -1;
        public String statusMessage = "";
        public String data = "";
    }

    /**
     * Sending Connection: close stops the socket from being kept alive and reused, so a later
     * request does not pick up a connection the server has already dropped.
     */
    private static void preventEOFException(HttpURLConnection con) {
        // only apply to API > 13
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
            con.setRequestProperty("Connection", "close");
    }

    /**
     * Returns the connection unconnected so callers can still add headers and timeouts. The
     * Authorization header has the form "Token <token>" and is sent only when a token is given.
     */
    private static HttpURLConnection prepareGetConnection(URL u, String authToken) throws IOException {
        HttpURLConnection con = (HttpURLConnection)u.openConnection();
        con.setRequestMethod("GET");
        con.setDoInput(true);
        con.setDoOutput(false);
        preventEOFException(con);
        if(authToken != null) con.setRequestProperty("Authorization", "Token " + authToken);
        return con;
    }

    /**
     * Fixed-length streaming mode means the caller must write exactly dataLength bytes as the
     * body, or the write or close fails with an IOException. Caching is turned off so each POST
     * reaches the server.
     */
    private static HttpURLConnection preparePostConnection(URL u, String authToken, int dataLength)
            throws IOException {
        file_stream.writeText_continue("Info1", "sign.txt", "Start preparePostConnection, " + u.toString() + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        HttpURLConnection con = (HttpURLConnection)u.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setFixedLengthStreamingMode(dataLength);
        con.setUseCaches(false);
        preventEOFException(con);
        if(authToken != null) con.setRequestProperty("Authorization", "Token " + authToken);
        return con;
    }

    /**
     * Same setup as the GET helper except for the method name; no body is sent.
     */
    private static HttpURLConnection prepareDeleteConnection(URL u, String authToken)
            throws IOException {
        HttpURLConnection con = (HttpURLConnection)u.openConnection();
        con.setRequestMethod("DELETE");
        con.setDoInput(true);
        con.setDoOutput(false);
        preventEOFException(con);
        if(authToken != null) con.setRequestProperty("Authorization", "Token " + authToken);
        return con;
    }

    /**
     * Same setup as the POST helper, including the fixed body length, but with the PUT method and
     * without the sign.txt entry.
     */
    private static HttpURLConnection preparePutConnection(URL u, String authToken, int dataLength)
            throws IOException {
        HttpURLConnection con = (HttpURLConnection)u.openConnection();
        con.setRequestMethod("PUT");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setFixedLengthStreamingMode(dataLength);
        con.setUseCaches(false);
        preventEOFException(con);
        if(authToken != null) con.setRequestProperty("Authorization", "Token " + authToken);
        return con;
    }

    /**
     * HttpURLConnection rejects PATCH as a request method, so this sends a POST and asks the
     * server to treat it as PATCH through the X-HTTP-Method-Override header.
     */
    private static HttpURLConnection preparePostConnectionWhileOverridingPatch(URL u, String authToken, int dataLength)
            throws IOException {
        HttpURLConnection con = (HttpURLConnection)u.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setFixedLengthStreamingMode(dataLength);
        con.setUseCaches(false);
        preventEOFException(con);
        if(authToken != null) con.setRequestProperty("Authorization", "Token " + authToken);
        return con;
    }


    /**
     * Never throws: every Throwable, from reading the status line or the body, ends as status -2.
     * The body is read from the normal stream for 2xx codes and from the error stream otherwise.
     * For example, 201/100 is 2 so the input stream is read, while 404/100 is 4 so any error body
     * is returned in data with status 404.
     */
    private static SimpleHttpResponse makeResponse(HttpURLConnection con) {
        SimpleHttpResponse res = new SimpleHttpResponse();
        try {
            file_stream.writeText_continue("Info1", "sign.txt", "After SimpleHttpResponse res " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            // This call waits for the reply, so connection failures and read timeouts surface here
            // and fall through to the outer catch.
            res.statusCode = con.getResponseCode();
            file_stream.writeText_continue("Info1", "sign.txt", "After Sres.statusCode " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            res.statusMessage = con.getResponseMessage();
            file_stream.writeText_continue("Info1", "sign.txt", "res.statusMessage: " +res.statusMessage +MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            try{
                BufferedInputStream bis = null;
                if (res.statusCode / 100 == 2) //2xx
                {
                    file_stream.writeText_continue("Info1", "sign.txt", "res.statusCode: 200 " +MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                    bis = new BufferedInputStream(con.getInputStream());
                } else {
                    file_stream.writeText_continue("Info1", "sign.txt", "res.statusCode: fail " +MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                    // The error stream is null when the server sent no error body, and data then
                    // stays empty.
                    bis = con.getErrorStream() == null ? null : new BufferedInputStream(con.getErrorStream());
                }
                file_stream.writeText_continue("Info1", "sign.txt", "before res.data, " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                // Reads the whole stream into memory as UTF-8, so the caller can disconnect
                // afterwards without losing the body.
                res.data = bis == null ? "" : IOUtils.toString(bis, Https.UTF_8);
                file_stream.writeText_continue("Info1", "sign.txt", "After res.data, " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            }
            catch (Throwable ee) //get bad responses
            {
                file_stream.writeText_continue("Info1", "sign.txt", "1st Excpetion : " + ee.toString()
                        + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                new LogException(ee);
                // Any failure reading the body discards the real status code and returns -2
                // with empty data. A response with no error stream keeps its status and empty data.
                res.statusCode = -2;
                return res;
            }
            
            // Log it
            if (res.statusCode == 500) {
                file_stream.writeText_continue("Info1", "sign.txt", "res.statusCode == 500 " +MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                MyLog.e(TAG, "Status code = " + res.statusCode);

            } else {
                file_stream.writeText_continue("Info1", "sign.txt", "res.statusMessage: " +res.statusMessage +MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                MyLog.d(TAG, "Status code = " + res.statusCode);
            }
            MyLog.d(TAG, "Data = " + res.data);
            
            file_stream.writeText_continue("Info1", "sign.txt", "Before return res, " +MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            return res;
        }
        catch (Throwable e)
        {
            file_stream.writeText_continue("Info1", "sign.txt", "2nd Excpetion : " + e.toString()
                    + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            // Failures here come before the body is read, such as a timeout in getResponseCode.
            // Data stays empty, and the message holds whatever was set before the failure.
            new LogException(e);
            res.statusCode = -2;
            return res;
        }
    }
    
    public static Future<SimpleHttpResponse> future;
    static final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    
    /**
     * Returns null when anything throws, including during the retry, and disconnects whichever
     * connection is current. After a -2 from makeResponse it waits one second and tries once more
     * on a fresh connection, returning that result even if it is -2 again.
     */
    public static SimpleHttpResponse get(String urlStr, String authToken) {
    	MyLog.d(TAG, "GET from " + urlStr);
    	HttpURLConnection con = null;
    	SimpleHttpResponse res;
    	try {
			URL u = new URL(urlStr);
			file_stream.writeText_continue("Info1", "sign.txt", "Before prepareGetConnection(u, token):" +urlStr +MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
			con = prepareGetConnection(u, authToken);
			file_stream.writeText_continue("Info1", "sign.txt", "After prepareGetConnection(u, token) " + urlStr +MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
			
			// The key header is added only when the URL text contains the backend domain, so
			// requests to other hosts do not carry it.
			String backendDomain = Infos.singleton().getBackendDomain();
			if(u.toExternalForm().contains(backendDomain)){
				con.setRequestProperty ("X-API-Key", "YOUR_API_KEY");
			}
	
			// Both timeouts are in milliseconds and must be set before connect to take effect.
			con.setConnectTimeout(MyApp.Wait_Time);
	        con.setReadTimeout(MyApp.Wait_Time);
	        con.connect();

	        file_stream.writeText_continue("Info1", "sign.txt", "After connect: " +MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
	        res =  makeResponse(con);
	        file_stream.writeText_continue("Info1", "sign.txt", "get_resonse: " +Integer.toString(res.statusCode) +MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
	        if(res.statusCode == -2){// remedy when no responses from backend
	        	con.disconnect();
	        	// An interrupt during this sleep is caught below as a Throwable, so the call
	        	// returns null.
	        	Thread.sleep(1000);
	        	// The retry needs a new connection because a used HttpURLConnection cannot be
	        	// reconnected. Its headers and timeouts must be set again, since the new object
	        	// carries none of the first one's settings.
	        	con = prepareGetConnection(u, authToken);
	        	if(u.toExternalForm().contains(backendDomain)){
	        		con.setRequestProperty ("X-API-Key", "YOUR_API_KEY");
	        	}
	        	con.setConnectTimeout(MyApp.Wait_Time);
	        	con.setReadTimeout(MyApp.Wait_Time);
	        	con.connect();
	        	res = makeResponse(con);
	        }
        } catch (Throwable e) {
        	try {
				file_stream.writeText_continue("Info1", "sign.txt", "Exception: " + e.toString()
						+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
				new LogException(e);
			}
			finally {// release the connection even if logging fails
				if (con != null) {
					try {
				        con.disconnect();
					}
					catch(Throwable er)
					{file_stream.writeText_continue("Info1", "sign.txt", "final exception: "
							+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);}
				}
			}
			
			return null;
        }
		// On the success path a failing disconnect is only logged, so the response already read is
		// still returned.
		if (con != null) {
			try {
		        con.disconnect();
			}
			catch(Throwable e)
			{	file_stream.writeText_continue("Info1", "sign.txt", "final exception: "
						+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
			}
		}
		return res;
    }
    
    /**
     * Sends the GET without an Authorization header.
     */
    public static SimpleHttpResponse get(String urlStr) {
    	return get(urlStr, null);
    }
    
    /**
     * A null body is sent as an empty body of length 0. Only Exceptions are caught and turned into
     * a null return. The finally block disconnects after makeResponse has already read the body
     * into a String, so the returned data is unaffected.
     */
    public static SimpleHttpResponse post(String urlStr, String authToken, String data) {
    	MyLog.d(TAG, "POST to " + urlStr);
    	MyLog.d(TAG, "POST data = " + data);
    	HttpURLConnection con = null;
    	try {
			URL u = new URL(urlStr);
			// The length comes from the encoded bytes, not the string. For example, "é" is one
			// char but two UTF-8 bytes, and using data.length() would break the fixed-length body.
			byte[] buf = data == null ? new byte[0] : data.getBytes(UTF_8);
	    	con = preparePostConnection(u, authToken, buf.length);
			
			String backendDomain = Infos.singleton().getBackendDomain();
			if(u.toExternalForm().contains(backendDomain)){
				con.setRequestProperty ("X-API-Key", "YOUR_API_KEY");
			}
	
			con.setConnectTimeout(MyApp.Wait_Time);
	        con.setReadTimeout(MyApp.Wait_Time);
	        con.connect();
	        // Closing the stream finishes the fixed-length body before makeResponse asks for the
	        // status.
	        DataOutputStream dos = new DataOutputStream(con.getOutputStream());
	        dos.write(buf);
	        dos.close();
	        
	        return makeResponse(con);

        } catch (Exception e) {
        	new LogException(e);
        } finally {
        	if (con != null) {
            	con.disconnect();
            }
        }
    	return null;
    }
    
    /**
     * Sends a POST with an empty body and Content-Length 0.
     */
    public static SimpleHttpResponse post(String urlStr, String authToken) {
    	return post(urlStr, authToken, null);
    }

    /**
     * Sends no body. It returns null on any Exception and always disconnects in finally.
     */
    public static SimpleHttpResponse delete(String urlStr, String authToken)
    {
    	MyLog.d(TAG, "DELETE from " + urlStr);
    	HttpURLConnection con = null;
    	try {
			URL u = new URL(urlStr);
	    	con = prepareDeleteConnection(u, authToken);
			
			String backendDomain = Infos.singleton().getBackendDomain();
			if(u.toExternalForm().contains(backendDomain)){
				con.setRequestProperty ("X-API-Key", "YOUR_API_KEY");
			}
	
			con.setConnectTimeout(MyApp.Wait_Time);
	        con.setReadTimeout(MyApp.Wait_Time);
	        con.connect();
	        
	        return makeResponse(con);

        } catch (Exception e) {
        	new LogException(e);
        } finally {
        	if (con != null) {
            	con.disconnect();
            }
        }
    	return null;
    }
    
    /**
     * Unlike post, data must not be null. A null body throws NullPointerException at getBytes,
     * before any connection exists, and the method returns null.
     */
    public static SimpleHttpResponse put(String urlStr, String authToken, String data)
    {
    	MyLog.d(TAG, "PUT to " + urlStr);
    	MyLog.d(TAG, "PUT data = " + data);

    	HttpURLConnection con = null;
    	try {
			URL u = new URL(urlStr);
			byte[] buf = data.getBytes(UTF_8);
	    	con = preparePutConnection(u, authToken, buf.length);

			String backendDomain = Infos.singleton().getBackendDomain();
			if(u.toExternalForm().contains(backendDomain)){
				con.setRequestProperty ("X-API-Key", "YOUR_API_KEY");
			}
	
			con.setConnectTimeout(MyApp.Wait_Time);
	        con.setReadTimeout(MyApp.Wait_Time);
	        con.connect();
	        DataOutputStream dos = new DataOutputStream(con.getOutputStream());
	        dos.write(buf);
	        dos.close();
	        
	        return makeResponse(con);

        } catch (Exception e) {
        	new LogException(e);
        } finally {
        	if (con != null) {
            	con.disconnect();
            }
        }
    	return null;
    }
    
    /**
     * Uses the override helper, so the server sees a POST marked as PATCH. As with put, a null
     * body makes the method return null.
     */
    public static SimpleHttpResponse postWhileOverridingPatch(String urlStr, String authToken, String data)
	{
    	MyLog.d(TAG, "POST(PATCH) to " + urlStr);
    	MyLog.d(TAG, "POST(PATCH) data = " + data);

    	HttpURLConnection con = null;
    	try {
			URL u = new URL(urlStr);
			byte[] buf = data.getBytes(UTF_8);
	    	con = preparePostConnectionWhileOverridingPatch(u, authToken, buf.length);

			String backendDomain = Infos.singleton().getBackendDomain();
			if(u.toExternalForm().contains(backendDomain)){
				con.setRequestProperty ("X-API-Key", "YOUR_API_KEY");
			}
	
			con.setConnectTimeout(MyApp.Wait_Time);
	        con.setReadTimeout(MyApp.Wait_Time);
	        con.connect();
	        DataOutputStream dos = new DataOutputStream(con.getOutputStream());
	        dos.write(buf);
	        dos.close();
	        
	        return makeResponse(con);

        } catch (Exception e) {
        	new LogException(e);
        } finally {
        	if (con != null) {
            	con.disconnect();
            }
        }
    	return null;
	}


}
