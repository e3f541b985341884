/*
 * Thin wrappers over Android's Log in which only debug messages can be switched off.
 */
package kr.co.sysavan.sspatcher;

import android.util.Log;

public class SSLog {
    /**
     * Public and mutable, so any caller can silence debug output at runtime; it is on by default.
     */
    public static boolean debugEnabled = true;

    public static void d(String tag, String msg) {
        if (debugEnabled) {
            // String.valueOf turns a null message into the text "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
