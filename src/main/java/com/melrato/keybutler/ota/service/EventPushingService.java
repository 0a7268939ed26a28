/*
 * Runs for intents that EventPushingReceiver started with startWakefulService; if Infos reports
 * the device registered, it asks EventPollingService to start. completeWakefulIntent is called on
 * both the early-return path and the normal path, so the receiver's wake lock is released either
 * way.
 */
package com.melrato.keybutler.ota.service;

import android.app.IntentService;
import android.content.Intent;

import com.melrato.keybutler.ota.receiver.EventPushingReceiver;
import com.melrato.keybutler.ota.storage.Infos;

public class EventPushingService
    extends IntentService
{
    private static final String TAG ="EventPushingService";
    private Infos mInfos;

    public EventPushingService()
    {
        super(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        mInfos =Infos.singleton(getApplicationContext());
        if(!isGoodToGo())
        {
            EventPushingReceiver.completeWakefulIntent(intent);
            return;
        }

        handle(String.valueOf(intent.getExtras()));
        // Signal the broadcast receiver to release the wake lock.
        EventPushingReceiver.completeWakefulIntent(intent);
    } 

    /**
     * The message is not used: any push just triggers a poll, which EventPollingService.start
     * still gates on the login flag.
     */
    private void handle(String message)
    {
        EventPollingService.start(getApplicationContext());
    }
    
    private boolean isGoodToGo()
    {
        return mInfos.isRegistered();
    }
}
