/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (see README, "Stand-ins"): a plain
 * service whose callbacks the app overrides; no Google server delivers messages here.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

/**
 * Nothing here dispatches delivered intents to onMessageReceived, as Firebase's own service does.
 */
public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    }

    public void onNewToken(@NonNull String token) {
    }
}
