/*
 * Fetches unread OTA events and Wi-Fi uplink data from the server and applies them locally. start
 * launches the service only when the stored login flag is "1", as a foreground service on API 26
 * and up, which is why onCreate and onStartCommand call startForeground. Each queued intent runs
 * onHandleIntent on the IntentService worker thread. That method loads the Infos and CoreDB
 * singletons into fields the other methods share, checks network and login, then handles OTA
 * events before Wi-Fi events. A BECOME_GHOST result from either fetch clears local key data.
 */
package com.melrato.keybutler.ota.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.api.EventApi;
import com.melrato.keybutler.ota.api.WifiApi;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.Uplink;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventHandler;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.debug.MyLog;
import com.melrato.keybutler.util.network.NetworkInfos;

import java.util.Date;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

public class EventPollingService
    extends IntentService
{
    public static final String TAG ="EventPollingService";
    public static void start(Context ctx)
    {
        // The login check uses MyApp.mContext rather than ctx, so the application context must
        // already be set when start is called.
        if(!Infos.singleton(MyApp.mContext).getLogin().equals("1"))
        {
            return;
        }
        Intent intent =new Intent(ctx, EventPollingService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }
    public EventPollingService()
    {
        super(TAG);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, new CreateServiceID().notification_pub);
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService requires startForeground soon after each start. Calling it here
        // as well covers starts that reach an already-created service, and reusing id 1 updates
        // the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, new CreateServiceID().notification_pub);
        }
        return super.onStartCommand(intent, flags, startId);
    }
    private Context           mContext;
    private Infos             mInfos;
    private CoreDB            mCoreDB;
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The fields are refreshed on every intent before any helper runs, because handle,
        // isGoodToGo and becomeGhost read them.
        mInfos =Infos.singleton(mContext =getApplicationContext());
        mCoreDB =CoreDB.singleton(mContext);

        try{

            if(!isGoodToGo()) 
            {
                return;
            }
            handle();
        }catch(Throwable e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    private void handle()
    {
        file_stream.writeText_continue("Info1",
                "NetWorkStatus.txt",
                "Before handleOTAEvents " + "\n", true);
        handleOTAEvents();
        handleWifiEvents();
    }

    private void handleOTAEvents()
    {
        ResultWithData response =EventApi.getAllUnreadEvents(mInfos.getToken(), mContext);
        if(response.result == Result.SUCCESS)
        {
            Event[] events =(Event[])response.data;
            log(events);
            // Each event gets its own catch, so one bad event doesn't stop the rest from being
            // handled.
            EventHandler handler =EventHandler.singleton(this);
            for(Event event: events)
            {
                try
                {
                    handler.handle(event);
                }
                catch(Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if(response.result == Result.BECOME_GHOST)
        {
            becomeGhost();
        }
    }

    private void handleWifiEvents(){
        // This only logs which thread is running. Called from onHandleIntent, it is the worker
        // thread, so "Sub" is expected.
        boolean isUIThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        if (isUIThread) {
            file_stream.writeText_continue("Info1",
                    "Thread.txt",
                    "Main: handleWifiEvents" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        } else {
            file_stream.writeText_continue("Info1",
                    "Thread.txt",
                    "Sub: handleWifiEvents" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        ResultWithData response =WifiApi.getUplinkData(mInfos.getToken());
        if(response.result == Result.SUCCESS)
        {
            Uplink[] events =(Uplink[])response.data;
            log(events);
            for(Uplink event: events)
            {
                try
                {
                    // An uplink is marked read only after CoreDB stores it successfully, so data
                    // that failed to store is not acknowledged to the server.
                    if(mCoreDB.gotUplinkData(event) == Result.SUCCESS)
                    {
                        trySetEventAsRead(event);
                    }

                }
                catch(Exception e)
                {
                    LogException logException = new LogException(e);
                }
            }

        }
        else if(response.result == Result.BECOME_GHOST)
        {
            becomeGhost();
        }
    }

    private void log(Event[] events)
    {
        if(events == null) { return; }

        // For ids 12 and 15 this builds "Got events:12,15,". Null entries are skipped, and the
        // trailing comma is kept.
        String log ="Got events:";
        for(Event event: events)
        {
            if(event != null)
            {
                log +=event.id+",";
            }
        }
        MyLog.i(TAG, log);
    }

    private void log(Uplink[] events)
    {
        if(events == null) { return; }

        String log ="Got Wifi events:";
        for(Uplink event: events)
        {
            log +=event.id+",";
        }
        MyLog.i(TAG, log);
    }

    private boolean isGoodToGo()
    {
        if(!NetworkInfos.hasNetwork(mContext))
        {
            return false;
        }
        // Runs after onHandleIntent has called Infos.singleton with a context, and checks the same
        // "1" login flag as start.
        if(!Infos.singleton().getLogin().equals("1"))
            return  false;
        return true;
    }

    private void becomeGhost()
    {
        // Local data is cleared only when CoreDB's own ghost step succeeds. On failure, both stay
        // as they were.
        if(mCoreDB.selfBecomeGhost() != Result.SUCCESS)
        {
            return;
        }

        // Clear local data related to key.
        mInfos.clear();
    }

    private void trySetEventAsRead(Uplink data)
    {
        int eventId =data.id;
        // The result of marking the event as read is ignored.
        Result result =WifiApi.setEventAsRead(mInfos.getToken(), eventId);

    }

}
