/*
 * Drains queued outbound work in one synchronized pass. Stored pending requests are executed
 * oldest first, then device downlink data taken from the core database is sent, then the core
 * database backs up its uploads. Each request is deleted or kept according to its result, and the
 * result of each downlink is written back to the database. A single lazily created instance holds
 * the keeper, database and info singletons, all obtained with the application context. If one
 * request or downlink fails, the failure is logged and the rest of the batch still runs.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;
import android.os.Process;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.api.WifiApi;
import com.melrato.keybutler.ota.model.Downlink;
import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.PendingRequestKeeper;
import com.melrato.keybutler.util.debug.MyLog;
import com.melrato.keybutler.util.process_handle.Process_Handler;

import java.util.Arrays;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;

public class PendingRequestHandler
{
    public static final String TAG = "PendingRequestHandler";
    /**
     * Created on the first call to singleton(); every later call returns this same object.
     */
    private static PendingRequestHandler mInstance = null;

    private PendingRequestKeeper mKeeper;
    private CoreDB mCoreDB;
    private Infos mInfos;

    private PendingRequestHandler(Context context)
    {
        mKeeper = PendingRequestKeeper.singleton(context);
        mCoreDB = CoreDB.singleton(context);
        mInfos = Infos.singleton(context);
    }

    public synchronized static PendingRequestHandler singleton()
    {
        if(mInstance == null)
        {
            // Always built with the application-wide context, whatever context a caller holds.
            mInstance = new PendingRequestHandler(MyApp.mContext);
        }

        return mInstance;
    }

    /**
     * Lowers the calling thread's priority and returns the same shared instance as singleton().
     */
    public synchronized static PendingRequestHandler singleton(Context context) {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        String TAG_Item = Integer.toString(new Process_Handler(Process.myTid()).getID()) + "/" +
                Integer.toString(new Process_Handler(Process.myTid()).getLevel()) + ": ";
        return singleton();
    }

    /**
     * Runs the three stages in a fixed order on the calling thread at minimum priority;
     * synchronized stops two passes from running at the same time on this instance.
     */
    public synchronized void handle(Generation generation)
    {
        Thread.currentThread().setPriority( Thread.MIN_PRIORITY);
        String TAG_Item = Integer.toString(new Process_Handler(Process.myTid()).getID()) + "/" +
                Integer.toString(new Process_Handler(Process.myTid()).getLevel()) + ": ";
        sendOTARequests(generation);
        sendWifiRequests();
        backup();
    }

    public synchronized int getRequestsCount()
    {
        String TAG_Item = Integer.toString(new Process_Handler(Process.myTid()).getID()) + "/" +
                Integer.toString(new Process_Handler(Process.myTid()).getLevel()) + ": ";
        // Counts every stored request, including those a pass would skip for being over the
        // generation's count limit.
        return mKeeper.getAll().length;
    }

    private void sendOTARequests(Generation generation)
    {
        final Request[] requests = mKeeper.getAll();
        // Nothing is sent when the keeper returns null or an empty array.
        if(requests == null) return;
        if(requests.length==0) return;
        LogShow.Log_Show("**ServerLog**sendOTARequests", "Qty: "+ Integer.toString(requests.length));
        // compareTo orders requests by createDate, so the oldest requests go out first.
        Arrays.sort(requests); //排序
        log(requests, generation);//顯示request的key

        for (final Request request : requests)
        {
            try{
                // A request that has already run more times than the generation allows stays in
                // the keeper untouched. For example, with countLimit 3 a request whose count is 4
                // is skipped. Because the base execute() raises the count, the counts 0 to 3 pass,
                // which allows at most countLimit + 1 attempts.
                if(request.executeCountWhilePending <= generation.countLimit)
                {
                    MyLog.i(TAG, "Send request: " + request.id + ", Action = " + request.operation + ", count = " + request.executeCountWhilePending);
                    Result r = request.execute();
                    MyLog.i(TAG, "Result = " + r);
                    // A null result, SUCCESS or ABORT_ACTION removes the request. Any other result
                    // passes it to update with its raised execute count, so a later pass can retry
                    // it.
                    if (r == null || r == Result.SUCCESS || r == Result.ABORT_ACTION) {
                        mKeeper.delete(request.id);
                    } else {
                        mKeeper.update(request);
                    }
                }
            }catch (Exception e){
                // An exception means the request is neither deleted nor updated, and the loop goes
                // on to the next one.
                new LogException(e,"sendOTARequests");
            }
        }
    }

    private void sendWifiRequests()
    {
        Downlink[] downlinks = mCoreDB.downlinkDataToSend();
        if(downlinks==null) return;
        if(downlinks.length==0) return;
        LogShow.Log_Show("**ServerLog**sendWifiRequests", "Qty: "+ Integer.toString(downlinks.length));
        for (Downlink downlink : downlinks)
        {
            try{
                Result result;
                // An invalid downlink is not sent, but it still gets REQUEST_DATA_INVALID recorded
                // as its result.
                if(isValid(downlink))
                {
                    if (downlink.DID != null) {
                        MyLog.i(TAG, "Send downlink, DID = " + downlink.DID + "data = " + downlink.data);
                    }
                    result = WifiApi.sendDownlinkData(mInfos.getToken(), downlink);

                }
                else
                {
                    result = Result.REQUEST_DATA_INVALID;
                }
                // Each downlink that reaches this line has its result reported back, whether it
                // was sent or rejected.
                mCoreDB.downlinkDataResult(downlink, result);
            }catch (Exception e) {
                new LogException(e,"sendWifiRequests");
            }
        }

    }

    private void backup()
    {
        String TAG_Item = Integer.toString(new Process_Handler(Process.myTid()).getID()) + "/" +
                Integer.toString(new Process_Handler(Process.myTid()).getLevel()) + ": ";
        // Runs after both send stages in every pass.
        mCoreDB.backupUploading();
    }

    /**
     * Logs the ids of only those requests that this pass will execute, using the same count-limit
     * test as sendOTARequests.
     */
    private void log(Request[] requests, Generation generation)
    {
        String TAG_Item = Integer.toString(new Process_Handler(Process.myTid()).getID()) + "/" +
                Integer.toString(new Process_Handler(Process.myTid()).getLevel()) + ": ";
        if(requests == null) return;

        String print = "Total requests (" + generation + "):";
        for(Request request : requests)
        {
            if(request.executeCountWhilePending <= generation.countLimit)
            {
                print += request.id + ",";
            }
        }

        MyLog.i(TAG, print);
    }

    /**
     * A downlink can be sent only when it exists, its data exists and the data is not empty. The
     * && chain stops at the first false, so data is never read from a null downlink.
     */
    private boolean isValid(Downlink downlink)
    {
        boolean valid = true;
        valid = valid && downlink != null;
        valid = valid && downlink.data != null;
        valid = valid && downlink.data.length() != 0;

        return valid;
    }
}
