/*
 * Stand-in for Firebase Cloud Messaging's service (a Google push service that can't be had here).
 * The host delivers a push by starting the service with the MESSAGING_EVENT action and the
 * message data as extras, and a new token with the NEW_TOKEN action and a "token" extra.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        if (aIntent != null && ACTION_NEW_TOKEN.equals(aIntent.getAction())) {
            onNewToken(aIntent.getStringExtra("token"));
        } else if (aIntent != null && aIntent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(aIntent.getExtras()));
        }
        stopSelf(aStartId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent aIntent) {
        return null;
    }

    public void onNewToken(String aToken) {
    }

    public void onMessageReceived(RemoteMessage aMessage) {
    }
}
