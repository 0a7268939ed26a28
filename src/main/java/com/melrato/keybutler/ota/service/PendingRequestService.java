/*
 * Sends the queued requests of one Generation through PendingRequestHandler. AlarmReceiver passes
 * the generation of the alarm that fired, while start and NetworkStateReceiver pass YOUNG. On API
 * 26 and up, onCreate and onStartCommand both call startForeground, which the
 * startForegroundService call in start requires. onHandleIntent runs on the IntentService worker
 * thread and does nothing unless there is a network and Infos reports the device registered.
 */
package com.melrato.keybutler.ota.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.model.request.PendingRequestHandler;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.network.NetworkInfos;
import com.melrato.keybutler.util.process_handle.Process_Handler;

import java.util.Date;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.file_stream;

public class PendingRequestService
    extends IntentService
{
    @Override
    public void onCreate() {
        super.onCreate();
        LogShow.Log_Show("Service Log","onCreate:");
        file_stream.writeText_continue("Info2",
                "Service_Log.txt",
                "onCreate"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, new CreateServiceID().notification_pub);
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, new CreateServiceID().notification_pub);
        }
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * Always queues the YOUNG generation; other generations arrive only through AlarmReceiver.
     */
    public static void start(Context ctx)
    {
        String level ="";
        LogShow.Log_Show("Service Log","start:");
        level =Integer.toString(new Process_Handler(android.os.Process.myTid()).getID())+"/"+
                Integer.toString(new Process_Handler(android.os.Process.myTid()).getLevel())+": ";
        Generation generation =Generation.YOUNG;
        Intent intent =new Intent(ctx, PendingRequestService.class);
        intent.putExtra("GENERATION", generation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }

    public static final String TAG ="PendingRequestService";

    public PendingRequestService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try{
            if(!isGoodToGo()) 
            {
                return;
            }

            // A missing GENERATION gives null here, which is passed to the handler as is. A value
            // that isn't a Generation makes the cast throw, and the catch logs it.
            Generation generation =(Generation)intent.getSerializableExtra("GENERATION");
            Context context =getApplicationContext();
            PendingRequestHandler handler =PendingRequestHandler.singleton(context);
            handler.handle(generation);
        }catch(Exception e)
        {
            LogException logException = new LogException(e,"onHandleIntent");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The network is checked before registration. If either check fails, onHandleIntent returns
     * without touching the handler.
     */
    private boolean isGoodToGo()
    {
        Context context =getApplicationContext();
        if(!NetworkInfos.hasNetwork(context))
        {
            return false;
        }
        if(!Infos.singleton(context).isRegistered())
        {
            return false;
        }

        return true;
    }
    
}
