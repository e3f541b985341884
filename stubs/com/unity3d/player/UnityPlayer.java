/*
 * Stand-in for Unity's UnityPlayer (the Unity host can't be had here): UnitySendMessage keeps each
 * message in order, for whoever plays Unity's part to read, and logs it.
 */
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Each message sent to Unity: {gameObject, method, message} */
    public static final List<String[]> messages = new ArrayList<String[]>();

    /**
     * Records the message instead of delivering it to a Unity game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
        synchronized (messages) {
            messages.add(new String[]{gameObject, method, message});
            messages.notifyAll();
        }
    }
}
