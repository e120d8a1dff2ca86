/*
 * Stand-in for Firebase Cloud Messaging's topic subscriptions (a Google push service that can't be
 * had here): it records the topics the app subscribes to.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    private final Set<String> fTopics = Collections.synchronizedSet(new LinkedHashSet<>());

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    public Task<Void> subscribeToTopic(String aTopic) {
        fTopics.add(aTopic);
        return Tasks.forResult(null);
    }

    public Set<String> getTopics() {
        return fTopics;
    }
}
