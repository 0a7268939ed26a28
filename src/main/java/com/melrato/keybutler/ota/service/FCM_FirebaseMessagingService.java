/*
 * Turns each incoming Firebase message into a request to start EventPollingService; the message
 * content is only logged.
 */
package com.melrato.keybutler.ota.service;

import static android.content.ContentValues.TAG;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melrato.keybutler.ota.receiver.EventPushingReceiver;

public class FCM_FirebaseMessagingService
    extends FirebaseMessagingService
{

    @Override
    public void onMessageReceived(RemoteMessage remote_msg)
    {
        super.onMessageReceived(remote_msg);

        String from =remote_msg.getFrom();
        Log.d("FCM", "onMessageReceived:"+from);
        Log.d(TAG, "From: "+remote_msg.getFrom());

        // The data payload and the notification body are checked separately. A message carrying
        // both calls start twice, and the IntentService queues a second poll; a message with
        // neither starts nothing.
        if(remote_msg.getData().size() > 0)
        {
           Log.d(TAG, "Message data payload: "+remote_msg.getData());
           String msg =remote_msg.getData().toString();
          handle(msg);
        }
        if(remote_msg.getNotification() != null)
        {
            Log.d(TAG, "Message Notification Body: "+remote_msg.getNotification().getBody());
            String msg =String.valueOf(remote_msg.getNotification().getBody());
           handle(msg);
        }

        Intent dummyIntent =new Intent();
        EventPushingReceiver.completeWakefulIntent(dummyIntent);
    }

    private void handle(String message)
    {
        EventPollingService.start(getApplicationContext());
    }
}
