/*
 * Stand-in for Firebase Analytics (firebase-analytics), which can't be had here: keeps the user
 * properties the app sets.
 */
package com.google.firebase.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics sInstance = new FirebaseAnalytics();
    private final Map<String, String> mUserProperties = new HashMap<String, String>();

    public static FirebaseAnalytics getInstance(Context context) {
        return sInstance;
    }

    public synchronized void setUserProperty(String name, String value) {
        mUserProperties.put(name, value);
    }
}
