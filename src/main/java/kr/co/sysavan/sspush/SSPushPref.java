/*
 * Stores this push library's settings as typed key/value pairs in one private SharedPreferences
 * file named by PREF_NAME, using the PREF_* constants as keys. Each setter reads the current value
 * first and writes only when it differs, returning true only when it wrote. Getters return the
 * stored value, or a default when the key is absent. All methods are static synchronized, so they
 * lock on the class and one thread's read-compare-write cannot interleave with another call
 * through this class.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.SharedPreferences;

class SSPushPref {
    private static final String PREF_NAME = "kr.co.sysavan.sspush";
    public static final String PREF_LANGUGAGE = "langugage";
    public static final String PREF_COUNTRY = "country";
    public static final String PREF_TIMEZONE = "timezone";
    public static final String PREF_DEVICENAME = "device_name";
    public static final String PREF_DEVICEVERSION = "device_version"; // OS Version
    public static final String PREF_DEVICEMODEL = "device_model";
    public static final String PREF_TARGETINTENT = "target_intent";
    public static final String PREF_PUSHCLIENT_CLASSNAME = "pushclient_classname";
    public static final String PREF_APPVERSION = "app_version";
    public static final String PREF_REGISTER_CNT = "register_cnt2"; // int 값이어야 한다.
    public static final String PREF_APPID = "appid_old_cmsid";
    public static final String PREF_DIRTY = "dirty"; // boolean 값이어야 한다.
    /* FCM 디바이스 토큰 키 Constants */
    public static final String PREF_FCM_DEVICETOKEN = "fcm_device_token";
    public static final String PREF_BADGE_ENABLED = "badge_enabled";
    public static final String PREF_MSG_ID = "msg_id";
    public static final String PREF_DEVICEUID = "device_uid";
    public static final String PREF_PUSH_ONOFF = "push_onoff";
    public static final String PREF_PAUSE_PUSH = "pause_push";
    public static final String PREF_NOTICENTER_ICON = "noticenter_icon"; // 알림창 아이콘

    public static final String PREF_NOTICENTER_SMALL_ICON = "noticenter_small_icon"; // 알림창 작은 아이콘
    public static final String PREF_NOTICENTER_ICON_CIRCLE_COLOR = "noticenter_circle_color"; // 알림창 배경색
    public static final String PREF_NOTICENTER_APPNAME = "noticenter_appname"; // 알림창 제목
    public static final String PREF_NOTICENTER_USE_LARGE_AND_SMALL_ICON = "noticenter_use_large_and_small_icon";

    /**
     * Topic lists are kept under two separate keys, one for app-chosen topics and one for system
     * topics, so the two lists can be changed without touching each other.
     */
    public static final String PREF_SSPUSH_TOPICS_FOR_APP = "ssapi_topics";
    public static final String PREF_SSPUSH_TOPICS_FOR_SYSTEM = "ssapi_topics_for_system";

    /**
     * Returns true only when the stored string changed, so callers can skip follow-up work when
     * nothing changed.
     */
    synchronized static boolean setPref(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The default is built from the value itself so that a missing key never equals it: for
        // value "ko" the default is "NOTko", which differs, so the first save always writes.
        String curValue = pref.getString(key, "NOT" + value);
        if (!curValue.equals(value)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, value);
            // apply() updates the in-memory copy at once and writes to disk in the background, so
            // the true result does not mean the write has reached disk.
            editor.apply();
            return true;
        }
        return false;
    }

    synchronized static String getPref(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A missing key yields "", so callers cannot tell an absent key from a stored empty
        // string.
        return pref.getString(key, "");
    }

    synchronized static boolean setPrefInt(Context context, String key, final int value) {
        boolean result = false;
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // value + 1 guarantees a missing key reads as different and gets written; for
        // Integer.MAX_VALUE it wraps to Integer.MIN_VALUE, which still differs.
        int curValue = pref.getInt(key, (value + 1));
        if (curValue != value) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(key, value);
            editor.apply();
            result = true;
        }
        return result;
    }

    synchronized static boolean setPrefLong(Context context, String key, final long value) {
        boolean result = false;
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Same missing-key trick as setPrefInt; Long.MAX_VALUE + 1 wraps to Long.MIN_VALUE and
        // still differs.
        long curValue = pref.getLong(key, (value + 1));
        if (curValue != value) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(key, value);
            editor.apply();
            result = true;
        }
        return result;
    }

    synchronized static boolean getPrefBool(Context context, String key, boolean defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(key, defaultValue);
    }

    synchronized static boolean setPrefBool(Context context, String key, final boolean value) {
        boolean result = false;
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Defaulting to the opposite of value makes an absent key count as a change, so the first
        // call always writes.
        boolean curValue = pref.getBoolean(key, !value);
        if (curValue != value) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(key, value);
            editor.apply();
            result = true;
        }
        return result;
    }


    synchronized static int getPrefInt(Context context, String key, int defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getInt(key, defaultValue);
    }

    synchronized static long getPrefLong(Context context, String key, long defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getLong(key, defaultValue);
    }
}
