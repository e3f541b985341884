/*
 * Client for a counter endpoint: counterDetailGet reads a counter and counterDetailSet posts a new
 * value. Each builds a URL from the current base and the key, wraps reply parsing in a
 * ResponseHandler and runs an SSSApiHttpRequestTask on the instance's executor. initialize should
 * run first, because it stores the application context that each request task is created with. It
 * also records the counter API version with SSServiceApi. Listeners get true with the parsed JSON
 * object, or false with null.
 */
package kr.co.sysavan.ssserviceapi;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSOneThreadExecutor;

import okhttp3.FormBody;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class SSSApiCounter {
    public static final String SSSAPI_COUNTER_URL = "https://api.service.example";
    private static final String TAG = "sssapi_counter";
    @SuppressLint("StaticFieldLeak")
    private static Context gContext;

    public interface OnSSSApiCounterDetailGetListener {
        void onSSSApiCounterDetailGet(boolean success, String fKey, JSONObject data);
    }

    public interface OnSSSApiCounterDetailSetListener {
        void onSSSApiCounterDetailSet(boolean success, String fKey, JSONObject data);
    }

    private static final int SSSAPI_COUNTER_FOR_ANDROID_VERSION = 1;

    /**
     * Only the first call does anything. The stored version is raised to 1 when lower and never
     * lowered, so a stored 0 becomes 1 and a stored 2 stays 2.
     */
    public static void initialize(Context ctx) {
        if (gContext == null) {
            // The application context is kept instead of ctx, so the static field does not hold on
            // to an Activity.
            gContext = ctx.getApplicationContext();
            SSServiceApi.initialize(gContext);
            if (SSServiceApi.getLastVersionSSSApiForAndroid("counter")
                    < SSSAPI_COUNTER_FOR_ANDROID_VERSION) {
                SSServiceApi.setLastVersionSSSApiForAndroid(
                        "counter", SSSAPI_COUNTER_FOR_ANDROID_VERSION);
            }
        }
    }

    private static SSSApiCounter gInstance = null;

    /**
     * Created lazily under the class lock. Because the constructor is public, other instances with
     * their own URL and executor can exist alongside it.
     */
    public synchronized static SSSApiCounter inst() {
        if (gInstance == null) {
            gInstance = new SSSApiCounter();
        }
        return gInstance;
    }

    private String mUrl = SSSAPI_COUNTER_URL;
    ThreadPoolExecutor mTaskExecutor;

    /**
     * With config_UseSeperateThreadPool set, this instance gets its own single-thread executor
     * named by TAG; otherwise it shares SSServiceApi.gCommonTaskExecutor.
     */
    public SSSApiCounter() {
        if (SSServiceApi.config_UseSeperateThreadPool) {
            setThreadPoolExecutor(new SSOneThreadExecutor(TAG));
        } else {
            setThreadPoolExecutor(SSServiceApi.gCommonTaskExecutor);
        }
    }

    /**
     * mUrl is read each time a request URL is built, so a change affects only later calls.
     */
    public synchronized void setUrl(String url) {
        mUrl = url;
    }

    synchronized void setThreadPoolExecutor(ThreadPoolExecutor executor) {
        mTaskExecutor = executor;
    }

    public void counterDetailGet(
            final String fKey, final OnSSSApiCounterDetailGetListener listener) {
        // fKey is inserted without encoding, so it must already be valid as a path segment.
        String url = String.format("%s/counter/%s", mUrl, fKey);
        SSSApiHttpRequestTask.ResponseHandler resHandler =
                new SSSApiHttpRequestTask.ResponseHandler() {
                    @Override
                    public void handleResponse(boolean result, String content) {
                        if (result && content != null) {
                            try {
                                listener.onSSSApiCounterDetailGet(
                                        true, fKey, new JSONObject(content));
                                return;
                            } catch (Exception e) {
                                SSLog.e(TAG, "", e);
                            }
                        }
                        listener.onSSSApiCounterDetailGet(false, fKey, null);
                    }
                };
        SSServiceApi.createHttpRequestTask(gContext, url, null, resHandler)
                .execute(mTaskExecutor);
    }

    public void counterDetailSet(
            final String fKey,
            int value,
            String title,
            String password,
            final OnSSSApiCounterDetailSetListener listener) {
        String url = String.format("%s/counter/%s", mUrl, fKey);
        FormBody.Builder params = new FormBody.Builder();
        // Locale.US keeps the digits ASCII; for example, -5 is sent as -5.
        params.add("value", String.format(Locale.US, "%d", value));
        // A null title or password leaves the field out of the form rather than sending it empty.
        if (title != null) {
            params.add("title", title);
        }
        if (password != null) {
            params.add("password", password);
        }
        SSSApiHttpRequestTask.ResponseHandler resHandler =
                new SSSApiHttpRequestTask.ResponseHandler() {
                    @Override
                    public void handleResponse(boolean result, String content) {
                        if (result && content != null) {
                            try {
                                listener.onSSSApiCounterDetailSet(
                                        true, fKey, new JSONObject(content));
                                return;
                            } catch (Exception e) {
                                SSLog.e(TAG, "", e);
                            }
                        }
                        listener.onSSSApiCounterDetailSet(false, fKey, null);
                    }
                };
        SSServiceApi.createHttpRequestTask(gContext, url, params.build(), resHandler)
                .execute(mTaskExecutor);
    }
}
