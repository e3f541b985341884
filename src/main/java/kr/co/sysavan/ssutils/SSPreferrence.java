/*
 * Static helpers that read and write String, Boolean, int and float values in one private
 * SharedPreferences file, using the Application held by SSUtils. Each getter returns the caller's
 * default when no Application is set or the key is absent. Each setter does nothing without an
 * Application. Writes use commit(), so they finish before the call returns, and dump() logs every
 * stored entry for debugging.
 */
package kr.co.sysavan.ssutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.util.Map;

public class SSPreferrence {
    /**
     * Every method uses this one file name, so keys of all types share a single namespace; reading
     * a key with a getter of another type makes SharedPreferences throw ClassCastException.
     */
    private static String DefaultPrefConf = "SSPreferrence";

    public static String getPrefString(String key, String defaultValue) {
        if (SSUtils.getApp() == null) {
            return defaultValue;
        }
        // The preferences object is fetched on each call rather than kept in a field; the
        // framework caches one instance per file name within a process.
        SharedPreferences pref = SSUtils.getApp().getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);

        if (pref == null) {
            return defaultValue;
        }

        return pref.getString(key, defaultValue);
    }


    public static void setPrefString(String key, String value) {
        if (SSUtils.getApp() == null) {
            return;
        }

        SharedPreferences pref = SSUtils.getApp().getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);

        if (pref != null) {
            Editor ed = pref.edit();

            if (ed != null) {
                ed.putString(key, value);
                // commit() writes synchronously and blocks the calling thread until the write is
                // done; its boolean success result is not checked.
                ed.commit();
            }
        }
    }


    public static Boolean getPrefBoolean(String key, Boolean defaultValue) {
        if (SSUtils.getApp() == null) {
            return defaultValue;
        }

        SharedPreferences pref = SSUtils.getApp().getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);

        if (pref == null) {
            return defaultValue;
        }

        return pref.getBoolean(key, defaultValue);
    }


    public static void setPrefBoolean(String key, Boolean value) {
        if (SSUtils.getApp() == null) {
            return;
        }

        SharedPreferences pref = SSUtils.getApp().getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);

        if (pref != null) {
            Editor ed = pref.edit();

            if (ed != null) {
                // The setters all follow the same steps: get the file, open an Editor, put one
                // value, commit.
                ed.putBoolean(key, value);
                ed.commit();
            }
        }
    }


    public static int getPrefInt(String key, int defaultValue) {
        if (SSUtils.getApp() == null) {
            return defaultValue;
        }

        SharedPreferences pref = SSUtils.getApp().getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);

        if (pref == null) {
            return defaultValue;
        }

        return pref.getInt(key, defaultValue);
    }


    public static void setPrefInt(String key, int value) {
        if (SSUtils.getApp() == null) {
            return;
        }

        SharedPreferences pref = SSUtils.getApp().getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);

        if (pref != null) {
            Editor ed = pref.edit();

            if (ed != null) {
                ed.putInt(key, value);
                ed.commit();
            }
        }
    }


    public static float getPrefFloat(String key, Float defaultValue) {
        if (SSUtils.getApp() == null) {
            return defaultValue;
        }

        SharedPreferences pref = SSUtils.getApp().getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);

        if (pref == null) {
            return defaultValue;
        }

        return pref.getFloat(key, defaultValue);
    }


    public static void setPrefFloat(String key, Float value) {
        if (SSUtils.getApp() == null) {
            return;
        }

        SharedPreferences pref = SSUtils.getApp().getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);

        if (pref != null) {
            Editor ed = pref.edit();

            if (ed != null) {
                ed.putFloat(key, value);
                ed.commit();
            }
        }
    }

    /**
     * 개발자 편의를 위해서, 현재 저장되어 있는 값을 (키)=(값)(타입) 형식으로 로그에 출력합니다.
     */
    public static void dump() {
        SharedPreferences pref = SSUtils.getApp().getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);
        StringBuilder builder = new StringBuilder();

        builder.append("Dumping shared preferences...\n");

        Map<String, ?> values = pref.getAll();
        // Each entry is printed as (key)=(value)(type); for example, an int 3 stored under "count"
        // gives "(count)=(3)(Integer)", and a null value gives "(key)=(null)".
        for (Map.Entry<String, ?> e : values.entrySet()) {
            Object obj = e.getValue();
            if (obj == null) {
                builder.append(String.format("(%s)=(null)%n", e.getKey()));
            } else {
                builder.append(String.format("(%s)=(%s)(%s)%n",
                        e.getKey(), String.valueOf(obj), obj.getClass().getSimpleName()));
            }
        }

        builder.append("Dump complete\n");

        // The whole dump is one Log.d message under the tag SSPreference, so logcat's per-message
        // size limit can cut off a large dump.
        Log.d("SSPreference", builder.toString());
    }
}
