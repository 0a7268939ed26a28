/*
 * Builds the notification that the services pass to startForeground on API 26 and up. It registers
 * a low-importance channel whose id is the app name, then builds an auto-cancel notification with
 * secret lock-screen visibility on that channel.
 */
package com.melrato.keybutler.ota.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;

import nfc.api.general_fun.LogShow;

public class CreateServiceID {




    /**
     * Set once in the constructor; callers read it right after new CreateServiceID().
     */
    public Notification notification_pub;
    public CreateServiceID() {

            String CHANNEL_ONE_ID = MyApp.mContext.getString(R.string.app_name);
            String CHANNEL_ONE_NAME = "Channel One";
            // NotificationChannel exists only from API 26, so every caller constructs this class
            // inside a SDK_INT >= O check.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) MyApp.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);
        Notification.Builder builder = new Notification.Builder(MyApp.mContext).setChannelId(CHANNEL_ONE_ID);
        builder.setSmallIcon(R.drawable.notification_icon).setAutoCancel(true).setVisibility(Notification.VISIBILITY_SECRET);
        notification_pub = builder.build();
        LogShow.Log_Show("Service Log","CreateServiceID:"+notification_pub.toString());
        }

    }
