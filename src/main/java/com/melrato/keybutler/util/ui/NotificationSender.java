/*
 * Builds and posts status-bar notifications from a Data bundle, and removes them or the app's
 * channel. send first calls create_channel so that the shared channel and manager exist. It then
 * builds a Notification with a tap intent, posts it under data.notificationId and, when
 * QuaretorMain_1.handler is set, schedules NotificationMM.AutoNotification 500 ms later.
 * send_older follows the same steps through NotificationCompat, with no channel and its own
 * manager lookup. cancel, cancel_all and delete_chanel each look the manager up from the Context
 * they are given.
 */
package com.melrato.keybutler.util.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;

import nfc.api.notification.NotificationMM;

/**
 * Static helpers. send uses manager and the channel, and runs create_channel itself while no
 * channel exists.
 */
public class NotificationSender{
    /**
     * Fields are filled in by the caller before send. makeSound starts as true and cancellable as
     * false, so by default a notification plays the default sound and cannot be cleared.
     */
    public static class Data{
        public String mainText;
        public String subText;
        public int notificationId;
        public Context context;
        public Intent intent;
        public boolean makeSound;
        public boolean cancellable;

        public Data(){
            makeSound = true;
        }

    }

    public static NotificationChannel channel;
    public static NotificationManager manager;
    public static Notification pub_notification;
    /**
     * The builder of the latest send. send makes a new one each time: build() hands back the
     * builder's own Notification, so one shared builder made every posted notification the last.
     */
    public static Notification.Builder mbuilder;

    private NotificationSender(){

    }

    public static void send(Data data){
        // delete_chanel drops the channel; the next send makes it again.
        create_channel();
        mbuilder = new Notification.Builder(data.context, channel.getId());
        // The notification id is also the request code. Different ids keep separate
        // PendingIntents, while a repeated id with FLAG_UPDATE_CURRENT replaces the extras of the
        // earlier one; FLAG_IMMUTABLE stops the receiving side from changing the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                data.context,
                data.notificationId,
                data.intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // setAutoCancel removes the notification when the user taps it.
        mbuilder.setContentTitle(data.mainText)
                .setContentText(data.subText)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        if(data.makeSound){
            mbuilder.setDefaults(Notification.DEFAULT_SOUND);
        }
        Notification n = mbuilder.build();
        // With the default cancellable of false the flag is set, so clear-all actions leave the
        // notification in place.
        if(!data.cancellable) {
            n.flags |= Notification.FLAG_NO_CLEAR;
        }
        // Posting again with the same id replaces the notification already shown under that id.
        manager.notify(data.notificationId, n);
        // The follow-up task is skipped when the static handler is null.
        if(QuaretorMain_1.handler != null)
            QuaretorMain_1.handler.postDelayed(NotificationMM.AutoNotification, 500);
    }

    public static void send_older(Data data){
        NotificationManager manager = (NotificationManager)data.context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                data.context,
                data.notificationId,
                data.intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Built without a channel id and with a manager taken from data.context rather than the
        // static field.
        NotificationCompat.Builder normalBuilder = new NotificationCompat.Builder(data.context)
                .setContentTitle(data.mainText)
                .setContentText(data.subText)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        if(data.makeSound){
            normalBuilder.setDefaults(Notification.DEFAULT_SOUND);
        }
        Notification n = normalBuilder.build();
        if(!data.cancellable) {
            n.flags |= Notification.FLAG_NO_CLEAR;
        }
        manager.notify(data.notificationId, n);
        if(QuaretorMain_1.handler != null)
            QuaretorMain_1.handler.postDelayed(NotificationMM.AutoNotification, 500);
    }

    public static void create_channel(){
        // Runs once until delete_chanel; later calls keep the first channel, manager and builder.
        if(channel != null)
            return;

        // The id is the app name plus "1"; delete_chanel rebuilds the same string to remove this
        // channel.
        String id = MyApp.mContext.getString(R.string.app_name) + "1";
        CharSequence name = "Channel One_1";
        int Importance =  4;
        channel = new NotificationChannel(id,name,Importance);
        channel.enableLights(true);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Kept in the static field because send posts through it and does not look a manager up
        // itself.
        manager = (NotificationManager)MyApp.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

        mbuilder = new Notification.Builder(MyApp.mContext).setChannelId(id);
    }

    public static void cancel(Context context,int notificationId){
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }
    public static void cancel_all(Context context){
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    /**
     * After deleting by the rebuilt id, channel is set to null so the next send runs
     * create_channel in full again; the static manager is left as it was.
     */
    public static void delete_chanel(Context context){
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.deleteNotificationChannel(MyApp.mContext.getString(R.string.app_name) + "1");
        channel = null;
    }
}
