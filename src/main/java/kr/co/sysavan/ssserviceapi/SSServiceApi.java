/*
 * Provides static access to the service API: initialize stores the application context once and
 * sets up the player, event, counter and vid APIs, whose instance getters below just delegate. All
 * of them share one single-thread executor and one OkHttp client. Per-API version codes are kept
 * in the "ssserviceapi_versions" SharedPreferences under lowercased names. initialize must run
 * before the version helpers, because they dereference gContext.
 */
package kr.co.sysavan.ssserviceapi;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSOkHttpClient;
import kr.co.sysavan.sspatcher.SSOneThreadExecutor;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public class SSServiceApi {
    final static String TAG = "sssapi";

    /**
     * Null until initialize runs, then the application context. The version helpers and the
     * fallback in createHttpRequestTask read it.
     */
    static Context gContext = null;

    static ThreadPoolExecutor gCommonTaskExecutor = new SSOneThreadExecutor("SSServiceApi");
    static OkHttpClient gCommonHttpClient = SSOkHttpClient.getSharedHttpClient();

    public static boolean config_UseSeperateThreadPool = false;

    public static void initialize(Context context) {
        // Repeat calls do nothing, so any context passed after the first is ignored.
        if (gContext == null) {
            gContext = context.getApplicationContext();
            SSSApiPlayer.initialize(gContext);
            SSSApiEvent.initialize(gContext);
            SSSApiCounter.initialize(gContext);
            SSSApiVid.initialize(gContext);
        }
    }


    static int getLastVersionSSSApiForAndroid(String api) {
        SharedPreferences prfs = gContext.getSharedPreferences("ssserviceapi_versions", Context.MODE_PRIVATE);
        // Returns 0 when no version was saved. The key is lowercased with Locale.US, so "Player"
        // and "player" share one entry whatever the device locale is.
        return prfs.getInt(api.toLowerCase(Locale.US), 0);
    }

    static void setLastVersionSSSApiForAndroid(String api, int versionCode) {
        SharedPreferences.Editor prfs = gContext.getSharedPreferences("ssserviceapi_versions", Context.MODE_PRIVATE).edit();
        prfs.putInt(api.toLowerCase(Locale.US), versionCode);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later get sees the new value.
        prfs.apply();

        SSLog.d(TAG, String.format(Locale.US, "version saved [%s] : %d", api, versionCode));
    }

    // inst
    /**
     * player
     */
    public static SSSApiPlayer playerInstance(String realm) {
        return SSSApiPlayer.inst(realm);
    }

    /**
     * counter
     */
    public static SSSApiCounter counterInstance() {
        return SSSApiCounter.inst();
    }

    /**
     * event
     */
    public static SSSApiEvent eventInstance() {
        return SSSApiEvent.inst();
    }

    /**
     * vid
     */
    public static SSSApiVid vidInstance() {
        return SSSApiVid.inst();
    }

    public static SSSApiHttpRequestTask createHttpRequestTask(Context context, String url, RequestBody body, SSSApiHttpRequestTask.ResponseHandler responseHandler) {
        // A null context falls back to gContext, which is still null if initialize has not run.
        // Every task uses the shared client.
        SSSApiHttpRequestTask task = new SSSApiHttpRequestTask(
                (context != null ? context.getApplicationContext() : gContext),
                gCommonHttpClient);
        task.setParam(url, body, responseHandler);
        return task;
    }
}
