// Plain stand-in for a host that can't be had: Google's push service. Only what the app uses.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message is delivered by starting the service with the message's data as string
 * extras, or by calling onMessageReceived with a RemoteMessage.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            Map<String, String> data = new HashMap<String, String>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null) {
                    data.put(key, value.toString());
                }
            }
            onMessageReceived(new RemoteMessage(data));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
