package com.melrato.keybutler.ota.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.melrato.keybutler.ota.service.EventPushingService;
import com.melrato.keybutler.util.debug.MyLog;

/**
 * Forwards the push broadcast, extras included, to EventPushingService while holding a wake lock.
 * The service must call completeWakefulIntent to release it.
 */
public class EventPushingReceiver
    extends WakefulBroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        MyLog.d("PushReceiver", "onReceive");

        // Explicitly specify that EventPushingService will handle the intent.
        ComponentName comp =new ComponentName(context.getPackageName(),
            EventPushingService.class.getName());
        intent.setComponent(comp);

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, intent);
        // The result code only matters when this arrives as an ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
