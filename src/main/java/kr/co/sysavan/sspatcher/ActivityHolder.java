/*
 * Keeps the most recently set activity behind a weak reference, so holding it does not keep that
 * activity from being collected.
 */
package kr.co.sysavan.sspatcher;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** Holds the game's current activity */
public class ActivityHolder {
    private static WeakReference<Activity> gActivity = null;

    public static void setActivity(Activity activity) {
        gActivity = new WeakReference<Activity>(activity);
    }
}
