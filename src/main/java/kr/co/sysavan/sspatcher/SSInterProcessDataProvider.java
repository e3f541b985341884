package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Key/value data that the maker's apps share: this app's values are kept in its SharedPreferences,
 * the other apps' values are read through their provider (a provider of this class's name) when
 * they are signed with this app's key.
 */
public class SSInterProcessDataProvider {
    private static final String TAG = "SSInterProcessDataProvider";
    private static final String PREF_NAME = "ss_interprocess_data";
    private static final String COLUMN_VALUE = "value";

    public static class QueryResultItem {
        public String value;
    }

    private static SharedPreferences getPref(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getSharedValue(Context ctx, String key) {
        return getSharedValue(ctx, key, null);
    }

    /**
     * Returns defaultValue when the key was never set. Only this app's own preferences are read
     * here, never another package's provider.
     */
    public static String getSharedValue(Context ctx, String key, String defaultValue) {
        return getPref(ctx).getString(key, defaultValue);
    }

    /**
     * apply() writes to disk in the background, but the new value is visible to getSharedValue at
     * once.
     */
    public static void setSharedValue(Context ctx, String key, String value) {
        getPref(ctx).edit().putString(key, value).apply();
    }

    /** The values that the other apps signed with this app's key hold under the key */
    public static List<QueryResultItem> queryByKey(Context ctx, String key) {
        List<QueryResultItem> items = new ArrayList<QueryResultItem>();
        try {
            // A null process name asks for providers of all processes, not just this one.
            List<ProviderInfo> providers = ctx.getPackageManager().queryContentProviders(null, 0, 0);
            if (providers == null) {
                return items;
            }
            for (ProviderInfo pi : providers) {
                // Skips three kinds of provider: any of another class, this app's own provider
                // (its values are already in the local preferences), and any package whose
                // signatures do not match this app's.
                if (!SSInterProcessDataProvider.class.getName().equals(pi.name) || ctx.getPackageName().equals(pi.packageName)
                        || ctx.getPackageManager().checkSignatures(ctx.getPackageName(), pi.packageName) != PackageManager.SIGNATURE_MATCH) {
                    continue;
                }
                // The key is URI-encoded so that it stays one path segment; for example "a/b"
                // becomes "a%2Fb".
                Uri uri = Uri.parse("content://" + pi.authority + "/" + Uri.encode(key));
                Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
                if (cursor == null) {
                    continue;
                }
                try {
                    int column = cursor.getColumnIndex(COLUMN_VALUE);
                    // A cursor without a value column yields no items instead of failing. Each row
                    // adds one item, so one package can supply several values.
                    while (column >= 0 && cursor.moveToNext()) {
                        QueryResultItem item = new QueryResultItem();
                        item.value = cursor.getString(column);
                        items.add(item);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // Any exception ends the scan, but the items gathered before it are still returned.
            SSLog.e(TAG, "", e);
        }
        return items;
    }

    /**
     * Returns the first non-empty value in provider order, or null when no other package holds
     * one.
     */
    public static String querySSUDID(Context ctx) {
        for (QueryResultItem item : queryByKey(ctx, SSUDID.SHAREDDATA_KEY_UDID)) {
            if (!TextUtils.isEmpty(item.value)) {
                return item.value;
            }
        }
        return null;
    }

    public static boolean queryTestMode(Context ctx) {
        for (QueryResultItem item : queryByKey(ctx, SSTestMode.SHAREDDATA_KEY_TEST_MODE)) {
            // parseBoolean is true only for "true", ignoring case; null or any other text counts
            // as false. One package holding true is enough.
            if (Boolean.parseBoolean(item.value)) {
                return true;
            }
        }
        return false;
    }
}
