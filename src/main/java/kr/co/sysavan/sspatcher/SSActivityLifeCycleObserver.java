/*
 * Tracks which activities of the app are currently started, using lifecycle callbacks registered
 * once through initialize. Started and resumed events add an activity to a shared weak set and
 * stopped events remove it, so the static queries can report whether any activity is visible and
 * which activity class resumed most recently.
 */
package kr.co.sysavan.sspatcher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.util.WeakHashMap;

public class SSActivityLifeCycleObserver {

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static private class SharedActivityLifeCycleCallback implements Application.ActivityLifecycleCallbacks {
        /**
         * Weak keys with Void values act as a set, so an activity that is garbage collected
         * without a stop event also drops out of the foreground check.
         */
        WeakHashMap<Activity, Void> startedActivity = new WeakHashMap<>();
        /**
         * Set on each resume and never cleared on stop, so it keeps the last class even after the
         * app goes to the background.
         */
        Class<? extends Activity> lastResumedActivityClass = null;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivity.put(activity, null);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Adding again on resume is harmless, since a repeated put leaves one entry.
            startedActivity.put(activity, null);
            lastResumedActivityClass = activity.getClass();
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Each stop removes the activity; once every started activity stops, the set is empty
            // and the foreground check returns false.
            startedActivity.remove(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    static private SharedActivityLifeCycleCallback gSharedCallback = null;

    static public void initialize(Application app) {
        // Registration happens only on the first call with a non-null app; later calls do nothing,
        // so callbacks are never registered twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && app != null
                && gSharedCallback == null) {
            SSSharedAppContext.initialize(app);
            gSharedCallback = new SharedActivityLifeCycleCallback();
            app.registerActivityLifecycleCallbacks(gSharedCallback);
        }
    }

    static public boolean isActivityRunningOnForeground() {
        // Before initialize succeeds, the field is null and the query answers false.
        SharedActivityLifeCycleCallback callback = gSharedCallback;
        if (callback != null) {
            return !callback.startedActivity.isEmpty();
        }
        return false;
    }

    static public Class<? extends Activity> getLastResumedActivityClass() {
        SharedActivityLifeCycleCallback callback = gSharedCallback;
        if (callback != null) {
            return callback.lastResumedActivityClass;
        }
        return null;
    }
}
