// Stand-in for Firebase messaging (com.google.firebase.messaging), which can't be had here: a
// Service that hands the String extras of each intent it is started with (the manifest routes
// com.google.firebase.MESSAGING_EVENT to it) to onMessageReceived as the message data.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        Map<String, String> data = new HashMap<String, String>();
        if (extras != null)
            for (String key : extras.keySet())
                if (extras.get(key) instanceof String)
                    data.put(key, extras.getString(key));
        onMessageReceived(new RemoteMessage(data));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
