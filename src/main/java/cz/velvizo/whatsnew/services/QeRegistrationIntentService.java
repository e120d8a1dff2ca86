/*
 * Registers this device for push messages in the background. onHandleWork asks Firebase for the
 * instance token. On success the token goes to the server through QeNotificationController, and
 * the device subscribes to the fixed topics. The outcome is stored under SENT_TOKEN_TO_SERVER in
 * the default shared preferences and announced with a local REGISTRATION_COMPLETE broadcast, which
 * the failure paths send too.
 */
package cz.velvizo.whatsnew.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import cz.velvizo.whatsnew.QeApplication;
import cz.velvizo.whatsnew.controler.QeNotificationController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;

public class QeRegistrationIntentService extends JobIntentService {
    /**
     * Unique job ID for this service.
     */
    public static final int JOB_ID = 1;

    private static final String TAG = "QeRegIntentService";
    /**
     * Each name gets the "/topics/" prefix when it is subscribed; "global" is the only entry.
     */
    private static final String[] TOPICS = { "global" };
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    /**
     * Set on each onHandleWork before the request starts, because the later callbacks write the
     * sent flag through it.
     */
    SharedPreferences mSharedPreferences;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static public void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, QeRegistrationIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The lock is held only while the request starts and the listeners are added; the
        // callbacks run outside it.
        synchronized (TAG) {
            // Returns right away; handleToken runs later in the success listener, after
            // onHandleWork has finished. A token that cannot be had counts as not sent.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(result -> handleToken(result.getToken()))
                    .addOnFailureListener(e -> {
                        mSharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                        sendRegistrationComplete();
                    });
        }
    }

    private void sendRegistrationComplete() {
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        // Sent once the server has answered or no token could be had, after the flag is stored.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void handleToken(String token) {
        Log.i(TAG, "FCM Registration Token received");

        sendRegistrationToServer(token);
        // The subscription starts right after the server request is sent and does not wait for its
        // answer, so it runs even when registration later fails.
        subscribeTopics(token);
    }

    private void sendRegistrationToServer(final String aToken) {
        QeNotificationController.registerDevice(aToken, new IQeRemoteActionListener<String, String>() {
            @Override
            public void onSuccess(String aSuccessData) {
                mSharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                Log.i(TAG, "Token successfully registered on server");
                sendRegistrationComplete();
            }

            @Override
            public void onError(String aErrorData) {
                QeApplication.getDataContext();
                mSharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                Log.e(TAG, "Error occurred while registering token on server: " + aErrorData);
                sendRegistrationComplete();
            }
        });
    }

    private void subscribeTopics(String token) {
        for (String topic: TOPICS)
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/" + topic);
    }
}
