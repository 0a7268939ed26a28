/*
 * Queues a request for later sending and wakes the background service that drains the queue. put()
 * marks the request pending, adds it to the shared keeper and starts the service only if the add
 * succeeds. The service is started with the YOUNG generation in its intent. One instance is kept
 * per process and bound to the context passed on the first call.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.PendingRequestKeeper;
import com.melrato.keybutler.util.process_handle.Process_Handler;

public class PendingRequestMaker
{
    public static final String TAG = "PendingRequestMaker";

    private static PendingRequestMaker mInstance = null;
    private Context mContext;
    private PendingRequestKeeper mKeeper;

    private PendingRequestMaker(Context context)
    {
        mContext = context;
        mKeeper = PendingRequestKeeper.singleton(context);
    }

    public synchronized static PendingRequestMaker singleton(Context context)
    {
        if(mInstance == null)
        {
            mInstance = new PendingRequestMaker(context);
        }

        return mInstance;
    }

    public synchronized boolean put(Request request)
    {
        // Marked pending before it is stored, so later execute calls raise
        // executeCountWhilePending, which is the count the handler checks against the generation
        // limit.
        request.setPending();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingRequestService requestService = new PendingRequestService();
        }

        // When the keeper returns false the request is not queued, no service is started and put
        // returns false.
        if(mKeeper.add(request))
        {
            startService();
            return true;
        }
        else
        {
            return false;
        }
    }

    private void startService()
    {
        Thread.currentThread().setPriority( Thread.MIN_PRIORITY);
        String TAG_Item = Integer.toString(new Process_Handler(Process.myTid()).getID()) + "/" +
                Integer.toString(new Process_Handler(Process.myTid()).getLevel()) + ": ";
        Intent intent = new Intent(mContext, PendingRequestService.class);
        intent.putExtra("GENERATION", Generation.YOUNG);
        // From Android 8.0 (API 26) on, a background app has to use startForegroundService; older
        // versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(intent);
        }else{
            mContext.startService(intent);
        }
    }
}
