/*
 * Queues a download through the system DownloadManager into the public Downloads directory, then
 * on success copies the file into the app's files directory and reports to a Callback. Callers set
 * the URL, file name and callback with chained setters, then call execute, which enqueues the
 * request, keeps its id in mId and checks the status once. When built with an Activity or
 * FragmentActivity, execute also registers a receiver that checks the status again on each
 * completion broadcast; unlisten must later remove it. under_download is static, so every instance
 * shares it.
 */
package com.melrato.keybutler.util.network;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.webkit.MimeTypeMap;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.util.debug.MyLog;

import java.io.File;

import nfc.api.general_fun.Internal_file_stream;
import nfc.api.general_fun.file_stream;

/**
 * This class is responsible to download file
 * for simple case:
 * Downloader downloader = new Downloader(this);
 * downloader.fromUrl("https://developer.android.com/images/class-diagram.png")
 *              .toExternalPath("folder1/folder2")
 *              .toFileName("poo.pnp");
 * downloader.execute();
 *
 */
public class Downloader {
    public static final String TAG = "Downloader";
    /**
     * Shared by all instances; set false after the copy in the STATUS_SUCCESSFUL branch.
     */
    public static boolean under_download = false;
    public static Handler mHandler_under_download = new Handler();

    /**
     * The listener to notify the successful/failure of download.
     */
    public interface Callback {
        void onFinished(boolean success);
    }
    /**
     * At most one of these two is set, by the constructor used; both stay null with the
     * no-argument constructor.
     */
    private Activity mActivity;
    private FragmentActivity mFragment;
    private DownloadManager mManager;

    /**
     * Id returned by enqueue; set to 0 after a failed download is removed.
     */
    private long mId;

    // configuration
    private String mUrl;
    private String mFilePath;
    private String mFileName;
    private Callback mCallback;

    // receive completed downloading broadcast
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast id is only logged; the status check always uses mId, so any completed
            // download triggers a check of this one.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            MyLog.i(TAG, "EXTRA_DOWNLOAD_ID = " + id);
            queryDownloadStatus();
        }
    };

    public Downloader(Activity activity) {
        mActivity = activity;
        mManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public Downloader(FragmentActivity activity) {
        mFragment = activity;
        mManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }
    /**
     * With no Activity, execute does not register the receiver, so only the status check made
     * right after enqueue runs.
     */
    public Downloader() {
        mManager = (DownloadManager)MyApp.mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public Downloader fromUrl(String url) {
        mUrl = url;
        return this;
    }

    /**
     * Stores the given path as the file path.
     * @param path the path for the downloaded file. don't put '/' in front of path
     * @return this downloader
     */
    public Downloader toExternalPath(String path) {
        mFilePath = path;
        return this;
    }
    /**
     * Stores the given path, resolved inside the app's files directory, as the file path.
     * @param path the path for the downloaded file. don't put '/' in front of path
     * @return this downloader
     */
    public Downloader toInternalPath(String path) {
        File file = MyApp.mContext.getFilesDir();
        // For path "img" this stores "<filesDir>/img/", with a trailing slash.
        mFilePath = new File(file,path).toString()+"/";
        return this;
    }
    
    public Downloader toFileName(String name) {
        mFileName = name;
        return this;
    }

    public Downloader withCallback(Callback listener) {
        mCallback = listener;
        return this;
    }

    /**
     * fromUrl and toFileName must be called first, since the request needs both the URL and the
     * destination name.
     */
    public void execute() {
        Uri downloadUri = Uri.parse(mUrl);

        // set request
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
                DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setVisibleInDownloadsUi(false);
        // The success branch copies from this same Downloads directory under mFileName, so the two
        // locations must stay in step.
        request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, mFileName);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // For ".../class-diagram.png" the extension is "png", giving "image/png"; an unknown
        // extension gives a null MIME type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(mUrl);
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
        request.setMimeType(mimeType);

        // sent request
        mId = mManager.enqueue(request);
        // Catches a download that already reached a final state before the receiver is registered.
        queryDownloadStatus();
        if (mActivity != null || mFragment != null) {
            listen();
        }
    }

    /**
     * Registers on whichever host is set; with neither set, only the log line is written.
     */
    public void listen() {
        file_stream.writeText_continue("Info", "DownLoad.txt", " Completed \n", true);
        if (mActivity != null)
            mActivity.registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        else if (mFragment != null)
            mFragment.registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
     * this must follow listen.
     */
    public void unlisten() {
        if (mActivity != null)
            mActivity.unregisterReceiver(mReceiver);
        else if (mFragment != null)
            mFragment.unregisterReceiver(mReceiver);
    }

    /**
     * Paused, pending and running states are only logged; success and failure call the callback,
     * with true and false respectively.
     */
    private void queryDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mId);
        Cursor c = mManager.query(query);
        file_stream.writeText_continue("Info", "DownLoad.txt", " queryDownloadStatus \n", true);
        // With no row for mId, nothing but the log entry happens and the cursor is still closed.
        if (c.moveToFirst()) {
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = c.getInt(columnIndex);
            file_stream.writeText_continue("Info", "DownLoad.txt", " Status " + status + "\n", true);
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    MyLog.i(TAG, "STATUS_PAUSED");
                    break;
                case DownloadManager.STATUS_PENDING:
                    MyLog.i(TAG, "STATUS_PENDING");
                    break;
                case DownloadManager.STATUS_RUNNING:
                    MyLog.i(TAG,"STATUS_RUNNING");
                    break;
                // Success copies the file into the files directory, then notifies the callback.
                case DownloadManager.STATUS_SUCCESSFUL:
                    MyLog.i(TAG, "STATUS_SUCCESSFUL");
                    try {
                        // Blocks the calling thread for one second before copying.
                        Thread.sleep(1000);
                    }catch (Exception e){}
                    // Copies mFileName from the public Downloads directory into getFilesDir under
                    // the same name.
                    Internal_file_stream.copyFile(MyApp.mContext
                            ,android.os.Environment.getExternalStorageDirectory()+"/"+android.os.Environment.DIRECTORY_DOWNLOADS
                            ,MyApp.mContext.getFilesDir().toString(),mFileName);
                    // Clears the flag for every instance, since it is static.
                    under_download = false;
                    if (mCallback != null) {
                        mCallback.onFinished(true);
                     }
                    break;
                case DownloadManager.STATUS_FAILED:
                    MyLog.i(TAG, "STATUS_FAILED");
                    // Removes the entry and clears mId, so later checks no longer refer to this
                    // download.
                    mManager.remove(mId);
                    mId = 0;
                    if (mCallback != null) {
                        mCallback.onFinished(false);
                    }
                    break;
            }
        }
        c.close();
    }
}
