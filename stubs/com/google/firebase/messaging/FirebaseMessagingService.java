// Stand-in for Firebase's FirebaseMessagingService, a Service that receives push messages. Each
// start hands the Intent's extras to onMessageReceived as one RemoteMessage: "from" is the sender,
// "body" the notification body (no notification when absent), every other String extra is data.
// No served Firebase version fits this build (see FirebaseInstanceIdService).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String && !key.equals("from") && !key.equals("body"))
                    data.put(key, (String) value);
            }
            String body = extras.getString("body");
            onMessageReceived(new RemoteMessage(extras.getString("from"), data,
                    body != null ? new RemoteMessage.Notification(body) : null));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
