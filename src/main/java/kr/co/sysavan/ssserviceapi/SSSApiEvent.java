/*
 * Client for event endpoints keyed by an SSSApiPlayer. It can check an event's count and list
 * events. It can also apply to an event, either through a POST form with optional target keys or
 * through a GET with query parameters. Each method builds a URL from the current base and wraps
 * reply parsing in a ResponseHandler that gives the listener either the result or a failure
 * default. It then runs an SSSApiHttpRequestTask on the instance's executor. initialize should run
 * first to store the application context used for every task.
 */
package kr.co.sysavan.ssserviceapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.SSOneThreadExecutor;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class SSSApiEvent {
    public static final String SSSAPI_EVENT_URL = "https://api.service.example";
    private static final String TAG = "sssapi_event";
    @SuppressLint("StaticFieldLeak")
    private static Context gContext;

    public interface OnSSSApiEventCheckListener {
        void onSSSApiEventCheck(boolean result, int count);
    }

    public interface OnSSSApiEventApplyListener {
        void onSSSApiEventApplied(boolean result, int count);
    }

    public interface OnSSSApiEventListListener {
        void onSSSApiEventList(boolean result, JSONArray list);
    }

    private static final int SSSAPI_EVENT_FOR_ANDROID_VERSION = 1;

    /**
     * Only the first call stores the context and raises the recorded event API version to 1 when
     * it is lower; it never lowers it.
     */
    public static void initialize(Context ctx) {
        if (gContext == null) {
            gContext = ctx.getApplicationContext();
            SSServiceApi.initialize(gContext);
            if (SSServiceApi.getLastVersionSSSApiForAndroid("event")
                    < SSSAPI_EVENT_FOR_ANDROID_VERSION) {
                SSServiceApi.setLastVersionSSSApiForAndroid(
                        "event", SSSAPI_EVENT_FOR_ANDROID_VERSION);
            }
        }
    }

    private static SSSApiEvent gInstance = null;

    /**
     * Lazy singleton under the class lock; the public constructor still allows separate instances.
     */
    public synchronized static SSSApiEvent inst() {
        if (gInstance == null) {
            gInstance = new SSSApiEvent();
        }
        return gInstance;
    }

    private String mUrl = SSSAPI_EVENT_URL;
    ThreadPoolExecutor mTaskExecutor;

    /**
     * Same executor choice as the counter client: a private single-thread executor when the flag
     * is set, otherwise the shared one.
     */
    public SSSApiEvent() {
        if (SSServiceApi.config_UseSeperateThreadPool) {
            setThreadPoolExecutor(new SSOneThreadExecutor(TAG));
        } else {
            setThreadPoolExecutor(SSServiceApi.gCommonTaskExecutor);
        }
    }

    public synchronized void setUrl(String url) {
        mUrl = url;
    }

    synchronized void setThreadPoolExecutor(ThreadPoolExecutor executor) {
        mTaskExecutor = executor;
    }

    public void eventCheck(
            final SSSApiPlayer player,
            final int eventId,
            final OnSSSApiEventCheckListener listener) {
        // Locale.US keeps the event id in ASCII digits. The public key is inserted into the query
        // unencoded.
        String url =
                String.format(
                        Locale.US,
                        "%s/event/check/%d/?public_key=%s",
                        mUrl,
                        eventId,
                        player.getPublicKey());
        SSSApiHttpRequestTask.ResponseHandler resHandler =
                new SSSApiHttpRequestTask.ResponseHandler() {
                    @Override
                    public void handleResponse(boolean result, String content) {
                        if (result && content != null) {
                            try {
                                JSONObject json = new JSONObject(content);
                                // Success needs a 2xx reply, a JSON object and success set to
                                // true. A missing count reads as 0, so {"success":true} reports
                                // true with count 0.
                                if (json.optBoolean("success", false)) {
                                    int count = json.optInt("count");
                                    listener.onSSSApiEventCheck(true, count);
                                    return;
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Parse errors are swallowed without logging. Like a false success flag,
                        // they end in false with count 0.
                        listener.onSSSApiEventCheck(false, 0);
                    }
                };
        SSServiceApi.createHttpRequestTask(gContext, url, null, resHandler)
                .execute(mTaskExecutor);
    }

    public void recommendEventApply(
            final SSSApiPlayer player,
            int eventId,
            String forPublicKey,
            String forNameKey,
            final OnSSSApiEventApplyListener listener) {
        String url = String.format("%s/event/apply/", mUrl);
        // getRawOffset gives the zone's standard offset in milliseconds, without daylight saving.
        // For UTC+9 it is 32400000, which becomes 32400 and the string +32400; UTC-5 gives -18000.
        int tzSecondInt = TimeZone.getDefault().getRawOffset() / 1000; // seconds
        String tzOffset = String.format(Locale.US, "%+d", tzSecondInt);
        FormBody.Builder params = new FormBody.Builder();
        // Here the offset goes into a form body, which FormBody encodes. eventList and
        // eventApplyByEventId put it in a query string and call Uri.encode themselves.
        params.add("tz_offset", tzOffset);
        params.add("private_key", player.getPrivateKey());
        params.add("event_id", String.format(Locale.US, "%d", eventId));
        // Null target keys are left out of the form instead of being sent empty.
        if (forPublicKey != null) {
            params.add("for_public_key", forPublicKey);
        }
        if (forNameKey != null) {
            params.add("for_name_key", forNameKey);
        }

        SSSApiHttpRequestTask.ResponseHandler resHandler =
                new SSSApiHttpRequestTask.ResponseHandler() {
                    @Override
                    public void handleResponse(boolean result, String content) {
                        if (result && content != null) {
                            try {
                                JSONObject json = new JSONObject(content);
                                if (json.optBoolean("success", false)) {
                                    int count = json.optInt("count");
                                    listener.onSSSApiEventApplied(true, count);
                                    return;
                                }
                            } catch (Exception e) {
                            }
                        }
                        listener.onSSSApiEventApplied(false, 0);
                    }
                };
        SSServiceApi.createHttpRequestTask(gContext, url, params.build(), resHandler)
                .execute(mTaskExecutor);
    }

    public void eventList(
            final SSSApiPlayer player, boolean showAllEvents, final OnSSSApiEventListListener listener) {
        int tzSecondInt = TimeZone.getDefault().getRawOffset() / 1000; // seconds
        // Uri.encode turns +32400 into %2B32400, because a bare plus in a query string would be
        // read as a space.
        String tzOffset = Uri.encode(String.format(Locale.US, "%+d", tzSecondInt));
        // showAllEvents becomes the text true or false. The public key and realm are inserted
        // unencoded.
        String url =
                String.format(
                        "%s/event/?public_key=%s&realm=%s&tz_offset=%s&all=%s",
                        mUrl, player.getPublicKey(), player.getRealm(), tzOffset, String.valueOf(showAllEvents));
        SSSApiHttpRequestTask.ResponseHandler resHandler =
                new SSSApiHttpRequestTask.ResponseHandler() {
                    @Override
                    public void handleResponse(boolean result, String content) {
                        if (result && content != null) {
                            try {
                                // The reply must be a JSON array; an object or other shape throws
                                // and reports false with a null list.
                                JSONArray list = new JSONArray(content);
                                JSONArray resultList = new JSONArray();
                                for (int i = 0; i < list.length(); i++) {
                                    // Entries that are not JSON objects are skipped.
                                    JSONObject event = list.optJSONObject(i);
                                    if (event != null) {
                                        boolean allowMultiple = event.optBoolean("allow_multiple", false);
                                        int appliedCount = event.optInt("applied_count", 0);
                                        // Keeps events that are repeatable or not yet applied. An
                                        // event with allow_multiple false and applied_count 2 is
                                        // dropped, one with allow_multiple true and applied_count
                                        // 3 is kept, and one lacking both keys counts as unapplied
                                        // and is kept.
                                        if (allowMultiple || appliedCount == 0) {
                                            resultList.put(event);
                                        }
                                    }
                                }
                                // An empty filtered list still counts as success.
                                listener.onSSSApiEventList(true, resultList);
                                return;
                            } catch (Exception e) {
                            }
                        }
                        listener.onSSSApiEventList(false, null);
                    }
                };
        SSServiceApi.createHttpRequestTask(gContext, url, null, resHandler)
                .execute(mTaskExecutor);
    }

    /**
     * eventApplyByEventId (직접 Event를 선택하고 적용)
     */
    public void eventApplyByEventId(
            final SSSApiPlayer player,
            final int eventId,
            final OnSSSApiEventApplyListener listener) {
        int tzSecondInt = TimeZone.getDefault().getRawOffset() / 1000; // seconds
        String tzOffset = Uri.encode(String.format(Locale.US, "%+d", tzSecondInt));
        // Unlike recommendEventApply, this sends everything in the query string of a GET, private
        // key included, and takes no target keys. The reply is read the same way.
        String url =
                String.format(
                        Locale.US,
                        "%s/event/apply/?private_key=%s&event_id=%d&tz_offset=%s",
                        mUrl,
                        player.getPrivateKey(),
                        eventId,
                        tzOffset);
        SSSApiHttpRequestTask.ResponseHandler resHandler =
                new SSSApiHttpRequestTask.ResponseHandler() {
                    @Override
                    public void handleResponse(boolean result, String content) {
                        if (result && content != null) {
                            try {
                                JSONObject json = new JSONObject(content);
                                if (json.optBoolean("success", false)) {
                                    int count = json.optInt("count");
                                    listener.onSSSApiEventApplied(true, count);
                                    return;
                                }
                            } catch (Exception e) {
                            }
                        }
                        listener.onSSSApiEventApplied(false, 0);
                    }
                };
        SSServiceApi.createHttpRequestTask(gContext, url, null, resHandler)
                .execute(mTaskExecutor);
    }
}
