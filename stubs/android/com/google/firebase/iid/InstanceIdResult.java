/*
 * Stand-in for Firebase Cloud Messaging's instance id result: the registration token.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
