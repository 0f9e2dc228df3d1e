/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): served only in
 * AndroidX-era versions, which do not fit android.support 28. Written from the app's subclass
 * (fcm/MyFirebaseMessagingService).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * A started service: each intent it is started with is one message, its extras made into a
 * RemoteMessage and handed to onMessageReceived on the calling thread; an intent with a "token"
 * extra only hands that token to onNewToken.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("token")) {
                onNewToken(extras.getString("token"));
            } else {
                onMessageReceived(new RemoteMessage(extras));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
