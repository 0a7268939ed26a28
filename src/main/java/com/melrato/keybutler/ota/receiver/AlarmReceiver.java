/*
 * Schedules repeating wall-clock wake-up alarms and, when each one fires, starts the service it
 * names. Each schedule method builds a broadcast Intent back to this receiver that carries an
 * ALARM_TARGET value, plus a GENERATION for request alarms. It wraps that Intent in a
 * PendingIntent with its own request code and registers it with AlarmManager. onReceive reads the
 * same extras back and starts EventPollingService, PendingRequestService or GeneralService, so the
 * extra keys written by the schedule methods must match the ones onReceive reads.
 */
package com.melrato.keybutler.ota.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.service.EventPollingService;
import com.melrato.keybutler.ota.service.GeneralService;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.util.debug.MyLog;

public class AlarmReceiver
    extends WakefulBroadcastReceiver
{
    /**
     * Request codes keep the five PendingIntents apart. Android ignores extras when matching
     * PendingIntents, so without distinct codes the three request alarms would share one
     * PendingIntent, and FLAG_UPDATE_CURRENT would keep only the last GENERATION written.
     */
    public static final int CODE_POLLER =1;
    public static final int CODE_SENDER_YOUNG =2;
    public static final int CODE_SENDER_MIDDLE =3;
    public static final int CODE_SENDER_OLD =4;
    public static final int CODE_GENERAL =5;
    public static final String                                                     TAG ="AlarmReceiver";
    /**
     * Values sent as the ALARM_TARGET extra. An enum is Serializable, so it travels inside the
     * Intent and is cast back in onReceive.
     */
    public static enum Target
    {
        EVENT_POLLING,
        REQUEST_SENDING,
        GENERAL;
    }

    @Override
    public void onReceive(Context context, Intent receivedIntent) 
    {
        // A missing or wrong-typed ALARM_TARGET makes the cast or the switch throw. The catch
        // below logs that, so nothing is started.
        if(receivedIntent == null) { return; }
        try
        {
            AlarmReceiver.Target target =
                (AlarmReceiver.Target)receivedIntent.getSerializableExtra("ALARM_TARGET");
            MyLog.d(TAG, "onReceive(), target = "+target);
            switch(target)
            {
                case EVENT_POLLING:
                {
                    Intent intent =new Intent(context, EventPollingService.class);
                    context.startService(intent);
                }
                break;
                case REQUEST_SENDING:
                {
                    // GENERATION is forwarded exactly as read. If the alarm Intent lacks it, null
                    // is put on the service Intent and reaches PendingRequestService as null.
                    Generation generation =(Generation)receivedIntent.getSerializableExtra("GENERATION");

                    Intent intent =new Intent(context, PendingRequestService.class);
                    intent.putExtra("GENERATION", generation);
                    context.startService(intent);
                }
                break;
                case GENERAL:
                {
                    Intent intent =new Intent(context, GeneralService.class);
                    context.startService(intent);
                }
                break;
            }
        }
        catch(Throwable throwable)
        {
            Log.e(TAG, "onReceive() failed to start target service", throwable);
        }
    }

    /**
     * Registering again replaces the existing poller alarm, because AlarmManager cancels any alarm
     * already set with a matching PendingIntent. Repeated calls therefore don't stack alarms.
     */
    public static void schedulePollerAlarm(Context context)
    {
        // Set the alarm here.
        final int interval =Config.POLLER_NORMAL_DELAY;

        // The first poll runs 30 s after scheduling, then every 15 min.
        long triggerAtTime =System.currentTimeMillis()+Config.POLLER_FIRST_DELAY;
        Intent intent =new Intent(context, AlarmReceiver.class);
        intent.putExtra("ALARM_TARGET", AlarmReceiver.Target.EVENT_POLLING);
        PendingIntent pendingIntent =PendingIntent.getBroadcast(context,
            CODE_POLLER, intent,
            PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts in wall-clock milliseconds and wakes the device. From API 19 on,
        // repeating alarms are inexact, so the system may shift each delivery.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP,
            triggerAtTime, interval, pendingIntent);
    }

    /**
     * Sets three independent alarms, one per Generation, each under its own request code. A later
     * call replaces all three.
     */
    public static void scheduleRequestAlarm(Context context)
    {
        long triggerAtTime, interval;
        Intent intent;
        PendingIntent pendingIntent;
        AlarmManager alarm;

        // YOUNG requests: the first run is after 1 min, then every 5 min.
        triggerAtTime =System.currentTimeMillis()+Config.SENDER_FIRST_DELAY;
        interval =Config.SENDER_YOUNG_DELAY;
        intent =new Intent(context, AlarmReceiver.class);
        intent.putExtra("ALARM_TARGET", AlarmReceiver.Target.REQUEST_SENDING);
        intent.putExtra("GENERATION", Generation.YOUNG);
        pendingIntent =PendingIntent.getBroadcast(context,
            CODE_SENDER_YOUNG, intent,
            PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        alarm =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarm.setRepeating(AlarmManager.RTC_WAKEUP,
            triggerAtTime, interval, pendingIntent);

        // MIDDLE requests: the first run is after 1 h, then hourly.
        triggerAtTime =System.currentTimeMillis()+Config.SENDER_MIDDLE_DELAY;
        interval =Config.SENDER_MIDDLE_DELAY;
        intent =new Intent(context, AlarmReceiver.class);
        intent.putExtra("ALARM_TARGET", AlarmReceiver.Target.REQUEST_SENDING);
        intent.putExtra("GENERATION", Generation.MIDDLE);
        pendingIntent =PendingIntent.getBroadcast(context,
            CODE_SENDER_MIDDLE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        alarm =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarm.setRepeating(AlarmManager.RTC_WAKEUP,
            triggerAtTime, interval, pendingIntent);

        // OLD requests: the first run is after 25 h, then every 25 h.
        triggerAtTime =System.currentTimeMillis()+Config.SENDER_OLD_DELAY;
        interval =Config.SENDER_OLD_DELAY;
        intent =new Intent(context, AlarmReceiver.class);
        intent.putExtra("ALARM_TARGET", AlarmReceiver.Target.REQUEST_SENDING);
        intent.putExtra("GENERATION", Generation.OLD);
        pendingIntent =PendingIntent.getBroadcast(context,
            CODE_SENDER_OLD, intent,
            PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        alarm =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarm.setRepeating(AlarmManager.RTC_WAKEUP,
            triggerAtTime, interval, pendingIntent);
    }

    /**
     * A single alarm under CODE_GENERAL, like the poller. Rescheduling replaces it, and each
     * firing starts GeneralService through onReceive.
     */
    public static void scheduleGeneralAlarm(Context context)
    {
        long triggerAtTime, interval;
        Intent intent;
        PendingIntent pendingIntent;
        AlarmManager alarm;

        // The first run is 2 min after scheduling, then every 25 h.
        triggerAtTime =System.currentTimeMillis()+Config.GENERAL_FIRST_DELAY;
        interval =Config.GENERAL_NORMAL_DELAY;
        intent =new Intent(context, AlarmReceiver.class);
        intent.putExtra("ALARM_TARGET", AlarmReceiver.Target.GENERAL);
        pendingIntent =PendingIntent.getBroadcast(context,
            CODE_GENERAL, intent,
            PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        alarm =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarm.setRepeating(AlarmManager.RTC_WAKEUP,
            triggerAtTime, interval, pendingIntent);
    }
}
