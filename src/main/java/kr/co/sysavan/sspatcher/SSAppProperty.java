/*
 * Stores string app properties in a private SharedPreferences file and tells registered listeners
 * when a value really changes. Keys are lowercased with Locale.US on get and set, so "Paid_User"
 * and "paid_user" name the same entry. Every public method except isPaidUser is a static
 * synchronized method, so reads, writes, clearing and listener callbacks share one class lock.
 * isPaidUser builds on getAppProperty.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public class SSAppProperty {
    private static final String TAG = "sspatcher_ssappprop";
    public static final String APP_PROPERTY_PAID_KEY = "paid_user";
    public static final String APP_PROPERTY_PAID_VALUE_FREE_USER = "free";
    public static final String APP_PROPERTY_PAID_VALUE_PAID_USER = "paid";

    public static final String APP_PROPERTY_SSIAP_PURCHASED_ITEM_IDS_KEY = "purchased_item_ids";

    private static final String APP_PROP_PREF_NAME = "sspatcher_app_property";

    public interface SSAppPropertyOnChangeListener {
        void onChangedSSAppPropertyValue(Context context, String key, String newValue, String oldValue);
    }

    /**
     * A set, so adding the same listener twice registers it once.
     */
    private static final HashSet<SSAppPropertyOnChangeListener> sListeners = new HashSet<SSAppPropertyOnChangeListener>();

    static public synchronized void addSSAppPropertyOnChangeListener(SSAppPropertyOnChangeListener l) {
        sListeners.add(l);
    }

    static public synchronized void removeSSAppPropertyOnChangeListener(SSAppPropertyOnChangeListener l) {
        sListeners.remove(l);
    }

    private static synchronized void notifyChanged(Context context, String key, String newValue, String oldValue) {
        for (SSAppPropertyOnChangeListener l : sListeners) {
            // Skips the callback when both values are null or equal, so setting "paid" over "paid"
            // notifies no one.
            if (newValue == oldValue
                    || (newValue != null && newValue.equals(oldValue))
                    ) {
                continue;
            }
            l.onChangedSSAppPropertyValue(context, key, newValue, oldValue);
        }
    }

    /**
     * Listeners hear each stored value change to null before the file is cleared.
     */
    static public synchronized void clearAppProperty(Context context) {
        SharedPreferences pref = context.getSharedPreferences(APP_PROP_PREF_NAME, Context.MODE_PRIVATE);
        Map<String, ?> map = pref.getAll();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            try {
                // A stored value that is not a String throws here; that entry is skipped without a
                // notification.
                String value = (String) entry.getValue();
                if (value != null) {
                    notifyChanged(context, entry.getKey(), null, value);
                }
            } catch (Exception e) {
                // ignore
            }
        }
        // Clearing runs after all notifications, so a listener reading a property during its
        // callback still sees the old values.
        SharedPreferences.Editor edit = pref.edit();
        edit.clear();
        edit.apply();
    }

    static public synchronized void setAppProperty(Context context, String key, String value) {
        // Keys are lowercased before both the lookup and the write, keeping them consistent with
        // getAppProperty.
        key = key.toLowerCase(java.util.Locale.US);
        SharedPreferences pref = context.getSharedPreferences(APP_PROP_PREF_NAME, Context.MODE_PRIVATE);
        String old = pref.getString(key, null);
        SharedPreferences.Editor edit = pref.edit();
        // A null value removes the key, and listeners then get null as newValue.
        edit.putString(key, value);
        edit.apply();
        // Listeners run while the class lock is held, after the in-memory change made by apply.
        notifyChanged(context, key, value, old);
        SSLog.d(TAG, String.format("setAppProperty: %s=", key) + value);
    }

    static public synchronized String getAppProperty(Context context, String key) {
        key = key.toLowerCase(java.util.Locale.US);
        SharedPreferences pref = context.getSharedPreferences(APP_PROP_PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString(key, null);
    }

    static public synchronized String getAppProperty(Context context, String key, String defaultValue) {
        key = key.toLowerCase(java.util.Locale.US);
        SharedPreferences pref = context.getSharedPreferences(APP_PROP_PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString(key, defaultValue);
    }

    static public boolean isPaidUser(Context context) {
        String val = getAppProperty(context, SSAppProperty.APP_PROPERTY_PAID_KEY);
        // A missing or empty value counts as "free".
        String paidUserValue = TextUtils.isEmpty(val) ? SSAppProperty.APP_PROPERTY_PAID_VALUE_FREE_USER : val;
        // The match ignores case, so "PAID" is also paid; any other value, such as "premium",
        // returns false.
        if (SSAppProperty.APP_PROPERTY_PAID_VALUE_PAID_USER.equalsIgnoreCase(paidUserValue)) {
            return true;
        } else {
            return false;
        }
    }
}
