/*
 * Singleton client for a video service that builds request URLs against a settable base URL, sends
 * them as HTTP tasks, and hands the parsed results to caller listeners. initialize must run before
 * any request, because each request builds its task with the stored application context. inst
 * lazily creates the single instance, whose constructor chooses either a dedicated executor or the
 * shared common executor for every task it runs. Two request kinds exist: signed episode URLs (a
 * deprecated multi-field query and a uid query, both parsed by the same JSON reader) and a geo-IP
 * lookup.
 */
package kr.co.sysavan.ssserviceapi;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.SSOneThreadExecutor;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSSApiVid {
    private static final String TAG = "sssapi_vid";
    /**
     * Written through SSServiceApi under the key "vid" only when the stored value is lower; for
     * example, stored 0 becomes 1, while stored 1 or higher is left alone.
     */
    private static final int SSSAPI_VID_FOR_ANDROID_VERSION = 1;
    public static final String SSSAPI_VID_URL = "https://vid.service.example";

    /**
     * Read each time a request is built, so setUrl affects only requests started afterwards.
     */
    private String mUrl = null;

    ThreadPoolExecutor mTaskExecutor;

    private SSSApiVid() {
        mUrl = SSSAPI_VID_URL;

        // With separate pools on, this instance gets its own SSOneThreadExecutor named
        // "sssapi_vid"; otherwise its tasks share SSServiceApi.gCommonTaskExecutor.
        if (SSServiceApi.config_UseSeperateThreadPool) {
            setThreadPoolExecutor(new SSOneThreadExecutor("sssapi_vid"));
        } else {
            setThreadPoolExecutor(SSServiceApi.gCommonTaskExecutor);
        }
    }
    synchronized void setThreadPoolExecutor(ThreadPoolExecutor executor) {
        mTaskExecutor = executor;
    }

    private static SSSApiVid gInstance = null;
    private static Context gContext = null;

    synchronized public static void initialize(Context context) {
        // Only the first call has any effect; later calls, even with a different context, are
        // ignored.
        if (gContext == null) {
            // The application context is kept instead of the passed one, so a short-lived context
            // is not held by this static field.
            gContext = context.getApplicationContext();
            SSServiceApi.initialize(gContext);

            if (SSServiceApi.getLastVersionSSSApiForAndroid("vid") < SSSAPI_VID_FOR_ANDROID_VERSION) {
                SSServiceApi.setLastVersionSSSApiForAndroid("vid", SSSAPI_VID_FOR_ANDROID_VERSION);
            }
        }
    }
    /**
     * Does not call initialize itself, so gContext stays null until initialize has run.
     */
    synchronized public static SSSApiVid inst() {
        if (gInstance == null) {
            gInstance = new SSSApiVid();
        }
        return gInstance;
    }

    synchronized public void setUrl(String url) {
        mUrl = url;
    }

    // getAPI (old)
    public static class OldSignedUrlParam {
        private final String category;
        private final String group_id;
        private final String lang;
        private final String season_no;
        private final String episode_no;
        /**
         * When null or empty, the device query parameter is left out of the request.
         */
        private final String device; // nullable

        public OldSignedUrlParam(String category, String group_id, String lang, String season_no, String episode_no) {
            this.category = category;
            this.group_id = group_id;
            this.lang = lang;
            this.season_no = season_no;
            this.episode_no = episode_no;
            this.device = null;
        }

        public OldSignedUrlParam(String category, String group_id, String lang, String season_no, String episode_no, String device) {
            this.category = category;
            this.group_id = group_id;
            this.lang = lang;
            this.season_no = season_no;
            this.episode_no = episode_no;
            this.device = device;
        }
    }
    public static class SignedUrlInfo {
        public final String url;
        public final String key;
        public final boolean isDefault;
        /**
         * Holds the server's mb_per_min value for the new response format, and 0.0 for the old
         * single-URL format.
         */
        public final double quality;

        SignedUrlInfo(String url, String key, boolean isDefault, double quality) {
            this.url = url;
            this.key = key;
            this.isDefault = isDefault;
            this.quality = quality;
        }
    }

    public interface OnSSSApiVidSignedUrlListener {
        void onSSSApiVidSignedUrl(ArrayList<SignedUrlInfo> urls);
    }

    @Deprecated // use vidSignedUrl(String uid, ...)
    public void vidSignedUrl(OldSignedUrlParam param, final OnSSSApiVidSignedUrlListener listener) {
        // /episode/url?category=&group_id=&lang=&season_no=&episode_no=[&device=]
        HttpUrl.Builder builder = HttpUrl.parse(mUrl).newBuilder();
        builder.addEncodedPathSegment("episode").addEncodedPathSegment("url")
                .addQueryParameter("category", param.category)
                .addQueryParameter("group_id", param.group_id)
                .addQueryParameter("lang", param.lang)
                .addQueryParameter("season_no", param.season_no)
                .addQueryParameter("episode_no", param.episode_no);
        if (!TextUtils.isEmpty(param.device)) {
            builder.addQueryParameter("device", param.device);
        }
        String url = builder.build().toString();

        // The listener gets the parsed list on success, or null if the request failed, the body
        // was null, or parsing threw; a body with neither known key gives an empty list, not null.
        SSSApiHttpRequestTask task = SSServiceApi.createHttpRequestTask(gContext, url, null, new SSSApiHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String result) {
                if (success && result != null) {
                    try {
                        listener.onSSSApiVidSignedUrl(getSignedUrlArrayListInfo(result));
                    } catch (Exception e) {
                        listener.onSSSApiVidSignedUrl(null);
                    }
                } else {
                    listener.onSSSApiVidSignedUrl(null);
                }
            }
        });
        task.execute(mTaskExecutor);
    }

    // getAPI (new)
    public void vidSignedUrl(String uid, final OnSSSApiVidSignedUrlListener listener) {
        // /episode/url?uid=
        HttpUrl.Builder builder = HttpUrl.parse(mUrl).newBuilder();
        // Same endpoint as the deprecated call, but the episode is identified by the single uid
        // parameter.
        builder.addEncodedPathSegment("episode").addEncodedPathSegment("url")
                .addQueryParameter("uid", uid);

        String url = builder.build().toString();

        SSSApiHttpRequestTask task = SSServiceApi.createHttpRequestTask(gContext, url, null, new SSSApiHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String result) {
                if (success && result != null) {
                    try {
                        listener.onSSSApiVidSignedUrl(getSignedUrlArrayListInfo(result));
                    } catch (Exception e) {
                        listener.onSSSApiVidSignedUrl(null);
                    }
                } else {
                    listener.onSSSApiVidSignedUrl(null);
                }
            }
        });
        task.execute(mTaskExecutor);
    }

    // JSON 파싱
    public static ArrayList<SignedUrlInfo> getSignedUrlArrayListInfo(String json) throws JSONException {
        return getSignedUrlArrayListInfo(new JSONObject(json));
    }

    /**
     * The new format is checked first, so a body holding both episode_files and signed_url is read
     * as the new format; a body with neither gives an empty list. A missing field inside any entry
     * throws JSONException, and the list built so far is discarded.
     */
    public static ArrayList<SignedUrlInfo> getSignedUrlArrayListInfo(JSONObject info) throws JSONException {
        ArrayList<SignedUrlInfo> retval = new ArrayList<>();
        if (isNewSignedUrl(info)) {
            JSONArray episodeFiles = info.getJSONArray("episode_files");
            // Entries keep the server's array order; an empty episode_files array gives an empty
            // list.
            for (int i = 0; i < episodeFiles.length(); i++) {
                JSONObject jsonObject = episodeFiles.getJSONObject(i);

                String url = jsonObject.getString("url");
                String key = jsonObject.getString("key");
                boolean isDefault = jsonObject.getBoolean("default");
                double quality = jsonObject.getDouble("mb_per_min");

                retval.add(new SignedUrlInfo(url, key, isDefault, quality));
            }
        } else if (isOldSignedUrl(info)) {
            String url = info.getString("signed_url");
            String key = info.getString("key");

            // The old format always gives exactly one entry, marked as default with quality 0.0.
            retval.add(new SignedUrlInfo(url, key, true, 0.0));
        }

        return retval;
    }
    private static boolean isNewSignedUrl(JSONObject info) {
        if (info != null) {
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // counts as absent.
            return !info.isNull("episode_files");
        }
        return false;
    }
    private static boolean isOldSignedUrl(JSONObject info) {
        if (info != null) {
            return !info.isNull("signed_url");
        }
        return false;
    }

    // getIP
    public interface OnSSSApiVidGeoIpListener {
        void onSSSApiVidGeoIp(boolean success, String ip, String country);
    }

    public void vidRequestGeoIp(final OnSSSApiVidGeoIpListener listener) {
        // Passing null leaves the ip parameter out, so the request goes to /ip with no query.
        vidRequestGeoIp(null, listener);
    }
    public void vidRequestGeoIp(String ip, final OnSSSApiVidGeoIpListener listener) {
        // /ip?ip=
        HttpUrl.Builder builder = HttpUrl.parse(mUrl).newBuilder();
        builder.addEncodedPathSegment("ip");
        // Null and empty strings are treated alike: neither adds the parameter.
        if (!TextUtils.isEmpty(ip)) {
            builder.addQueryParameter("ip", ip);
        }
        String url = builder.build().toString();

        SSSApiHttpRequestTask task = SSServiceApi.createHttpRequestTask(gContext, url, null, new SSSApiHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String result) {
                if (success && result != null) {
                    try {
                        JSONObject info = new JSONObject(result);
                        String ip = info.getString("ip");
                        String country = info.getString("country");

                        if (country != null && !country.equalsIgnoreCase("NOT FOUND")) {
                            listener.onSSSApiVidGeoIp(true, ip, country);
                        } else {
                            listener.onSSSApiVidGeoIp(true, ip, null);
                        }
                    } catch (Exception e) {
                        // A malformed body or a missing ip or country key is reported as failure
                        // with both values null, the same as a failed request.
                        listener.onSSSApiVidGeoIp(false, null, null);
                    }
                } else {
                    listener.onSSSApiVidGeoIp(false, null, null);
                }
            }
        });
        task.execute(mTaskExecutor);
    }
}
