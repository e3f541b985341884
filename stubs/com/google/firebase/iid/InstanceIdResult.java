/*
 * Stand-in for Firebase's InstanceIdResult (firebase-iid), which can't be had here:
 * the result of FirebaseInstanceId.getInstanceId().
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
