/*
 * Stand-in for Firebase Cloud Messaging's message: the data payload of a push.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> fData = new HashMap<>();

    public RemoteMessage(Bundle aData) {
        for (String lKey : aData.keySet()) {
            fData.put(lKey, String.valueOf(aData.get(lKey)));
        }
    }

    public Map<String, String> getData() {
        return fData;
    }
}
