/*
 * Downloads an APK from the URL passed as the first task parameter and hands it to the system
 * package installer. The outer task writes the file to app-private storage as update.apk and opens
 * it through a FileProvider URI. On failure it logs, sets IsDone back to true and posts message
 * code 28 to the MyHandler instance. The nested DownloadFileFromURL task instead saves to
 * Download/getApk.apk on external storage and starts the installer from onPostExecute when the
 * download worked. Both tasks share the static IsDone flag: the outer task clears it once its
 * output file opens and sets it again only on failure, while the nested task sets it when it
 * finishes, whatever the outcome.
 */
package quaretor.server.update_apk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import nfc.api.general_fun.LogException;

public class UpdateApp extends AsyncTask<String, Void, Void>{
	/**
	 * Used to build the FileProvider URI and to start the installer, so setContext must be called
	 * before the task runs; a missing context makes the install step throw, which lands in the
	 * catch at the end of doInBackground.
	 */
	private Context context;
	public static boolean IsDone = true;
	public void setContext(Context contextf){
        context = contextf;
    }
    
	@Override
	protected Void doInBackground(String... params) {  	
		try {
			// Deleting any earlier download matters because the file is then opened with
			// MODE_APPEND, which would otherwise add the new bytes after the old ones.
			File file=MyApp.mContext.getFileStreamPath("update.apk");
			file.delete();
			
			// params[0] must be the download URL; a missing or malformed value throws and is
			// handled by the outer catch.
			java.net.URL url = new java.net.URL(params[0]);
			URLConnection c = url.openConnection();
			InputStream is = c.getInputStream();
			
			// Output stream to write file
			FileOutputStream fileOutput;
			try {
				fileOutput = MyApp.mContext.openFileOutput("update.apk",
				                                Context.MODE_APPEND);
				// Cleared only after the output file has opened, so a failure to open it leaves
				// IsDone true.
				IsDone=false;
				try {
					InputStreamToOutputStream_Apk(is, fileOutput);
				} finally {
					fileOutput.close();
					is.close();
				}
				
			} catch (FileNotFoundException e) {
				// The inner finally is never entered on this path, so the input stream has to be
				// closed here.
				is.close();
				new LogException(e);
				IsDone=true;
				Message sendmsg = new Message();
				sendmsg.what = 28;
				// The shared handler field is refreshed from MyHandler.getInstance() before each
				// send.
				QuaretorMain_1.mMsg = MyHandler.getInstance();
				QuaretorMain_1.mMsg.sendMessage(sendmsg);		
				return null;
			}
			file=MyApp.mContext.getFileStreamPath("update.apk");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The file is private to the app, so the installer reads it through the manifest's
			// FileProvider, with read permission granted for this intent.
			Uri uri =FileProvider.getUriForFile(context, "com.melrato.ble.quaretor.provider", file);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
		    // NEW_TASK lets startActivity run from a non-Activity context, and the grant lets the
		    // installer read the content URI.
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(intent);
		}catch(Exception e){
			new LogException(e);
			IsDone=true;
			Log.e("UpdateAPP", "Update error! " + e.getMessage());
			Message sendmsg = new Message();
			sendmsg.what = 28;
			QuaretorMain_1.mMsg = MyHandler.getInstance();
			QuaretorMain_1.mMsg.sendMessage(sendmsg);	
		}
		return null;


    } 
	public static class DownloadFileFromURL extends AsyncTask<String, String, String> {

	  	 
	    /**
	     * Before starting background thread
	     * */
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	 
	    /**
	     * Downloading file in background thread
	     * */
	    @Override
	    protected String doInBackground(String... f_url) {
	        int count;
	        try {
	            // The URL is returned unchanged on success; onPostExecute only checks that the
	            // result is non-null.
	            URL url = new URL(f_url[0]);
	            URLConnection conection = url.openConnection();
	            conection.connect();
	            // getting file length
	            int lenghtOfFile = conection.getContentLength();
	
	            // input stream to read file - with 8k buffer
	            InputStream input = new BufferedInputStream(url.openStream(), 8192);
	            try {
	
	            // Output stream to write file
	            OutputStream output = new FileOutputStream(Environment
	                    .getExternalStorageDirectory().toString()
	                    + "/Download/getApk.apk");
	            try {
	 
	            byte data[] = new byte[1024];
	 
	            long total = 0;
	 
	            while ((count = input.read(data)) != -1) {
	                // Progress is a percentage of the reported length: with 512 of 2048 bytes
	                // read, (512*100)/2048 gives 25.
	                total += count;
	                // publishing the progress....
	                // After this onProgressUpdate will be called
	                publishProgress(""+(int)((total*100)/lenghtOfFile));
	 
	                // writing data to file
	                output.write(data, 0, count);
	            }
	 
	            // flushing output
	            output.flush();
	            } finally {
	 
	            // closing streams
	            output.close();
	            }
	            } finally {
	            input.close();
	            }
	            return f_url[0];
	 
	        } catch (Exception e) {
	        	new LogException(e);
	        	// This is the outer class's static IsDone.
	        	IsDone=true;
	            Log.e("Error: ", String.valueOf(e.getMessage()));
	        }
	 
	        return null;
	    }
	 
	    /**
	     * Progress updates are ignored
	     * */
	    protected void onProgressUpdate(String... progress) {

	    }
	 
	    /**
	     * After completing background task
	     * Start installing the downloaded apk
	     * **/
	    @Override
	    protected void onPostExecute(String file_url) {
	    	// Set before the null check, so IsDone is true after both success and failure.
	    	IsDone=true;
	    	if (file_url == null) {
	    		return;
	    	}
	        Intent intent = new Intent(Intent.ACTION_VIEW);
			// This is a plain file URI to the same external path the download wrote to.
			intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Download/getApk.apk")), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MyApp.mContext.startActivity(intent);     
	    }
	}	
	
	/**
	 * Copies in 1024-byte chunks until read returns -1 and leaves both streams open, so the
	 * caller's finally must close them.
	 */
	private void InputStreamToOutputStream_Apk(InputStream aInputStream, FileOutputStream aOutputStream) throws IOException
	{
		int bytesRead;
		byte[] buffer = new byte[1024];
		while((bytesRead = aInputStream.read(buffer)) != -1)
		{
			aOutputStream.write(buffer, 0, bytesRead);  
		}
	}
}
