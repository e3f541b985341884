/*
 * Registers or logs in a player with a remote service, keeps the returned key pair, realm and name
 * both in fields and in a private SharedPreferences file, and then reads and writes per-player
 * metadata, counters and event entries. Most request methods follow one path: they check the
 * network through SSPatcher, build a list of name/value pairs or a query string, hand it to an
 * HttpRequestTask run on SSNetworkThreadExecutor, and turn the raw reply inside a _ResponseHandler
 * into one call on the caller's listener. A null pair list makes the task send a GET, and a
 * non-null list makes it send a form POST. setApplication must come before everything else,
 * because preference access and device-id creation go through the stored Application. A
 * registration, a login or setPlayer must also come before the metadata, info and event calls,
 * which put mPublicKey or mPrivateKey into the request.
 */
package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Credentials live in plain instance fields. Callers write them, and so do response handlers,
 * which run inside the task's background work.
 */
public class SSApi {
    /**
     * Tag for debug logging through SSLog. Login failures are logged under a separate literal tag.
     */
    private static String LOG_TAG = "ssapi";
    /**
     * Name of the preference file. Every SSAPI_* key used below lives in it, and every instance
     * shares it, opened in private mode.
     */
    private static String DefaultPrefConf = "SSApiPreference";

    /**
     * Public key of the current player. It is put into the query strings of the read-only calls:
     * get_meta, get_info, event check and event list. It stays null until setPlayer, a
     * registration or a login sets it, and playerLogout resets it.
     */
    private String mPublicKey = null;
    /**
     * Private key of the current player, sent with every write-style request. Request methods read
     * this field directly rather than the getter, so a key held only in preferences is not used
     * until a register call copies it back into the field.
     */
    private String mPrivateKey = null;
    private String mPlayerName = null;
    /**
     * Filled by playerGetInfo or playerSetInfo, and set to an empty string by setPlayer. It is
     * never written to preferences.
     */
    private String mPlayerEmail = null;
    /**
     * Realm of the current player. eventList sends it in its query.
     */
    private String mRealm = null;
    /**
     * Used to reach preferences, to check the network and to get the context for device-id
     * creation.
     */
    private Application mApp = null;
    /**
     * Base address that every endpoint is formatted onto. HttpRequestTask has its own mUrl field,
     * which shadows this one and holds the full request address.
     */
    private String mUrl = null;

    /**
     * Shared instance, created lazily by inst().
     */
    private static SSApi sInst = null;
    private static Handler mHandler = new Handler();

    /**
     * Returns the shared instance and creates it on the first call. The public constructor still
     * allows separate instances; they keep their own fields but read and write the same preference
     * file.
     */
    public static SSApi inst() {
        if (sInst == null) {
            sInst = new SSApi();
        }
        return sInst;
    }

    /**
     * Starts on the same base address that setTestUrl(false) restores.
     */
    public SSApi() {
        mUrl = "https://api.sysavan.co.kr";
    }

    /**
     * Must be called before any request or preference access. With a null application, every
     * preference read returns its default, every preference write is skipped, and device-id
     * creation has no context to use.
     */
    public void setApplication(Application app) {
        mApp = app;
    }

    /**
     * Sets the credentials in memory only and saves nothing, so after a restart the getters fall
     * back to whatever preferences hold. The private key comes before the public key in the
     * argument order. Email is reset to an empty string, not to null.
     */
    public void setPlayer(String realm, String privateKey, String publicKey, String playerName) {
        mRealm = realm;
        mPrivateKey = privateKey;
        mPublicKey = publicKey;
        mPlayerName = playerName;
        mPlayerEmail = "";
    }

    /**
     * Clears the in-memory credentials, the stored keys, realm and name, and both stored social
     * ids. The stored device id is kept, so the next registration reuses it.
     */
    public void playerLogout() {
        mPublicKey = null;
        mPrivateKey = null;
        mPlayerName = null;
        mPlayerEmail = null;
        mRealm = null;
        this.clearPref("SSAPI_PUBLIC_KEY");
        this.clearPref("SSAPI_PRIVATE_KEY");
        this.clearPref("SSAPI_REALM");
        this.clearPref("SSAPI_PLAYER_INFO_NAME");
        this.clearPref("SSAPI_KAKAO_USERID");
        this.clearPref("SSAPI_FACEBOOK_USERID");
    }

    /**
     * Checks the field first and preferences second. After playerLogout both are empty, so null is
     * returned. After setPlayer the in-memory value wins even when preferences hold something
     * else.
     */
    public String getPublicKey() {
        if (mPublicKey == null)
            return getPrefString("SSAPI_PUBLIC_KEY", null);
        return mPublicKey;
    }

    /**
     * Uses the same field-then-preference fallback as getPublicKey.
     */
    public String getPrivateKey() {
        if (mPrivateKey == null)
            return getPrefString("SSAPI_PRIVATE_KEY", null);
        return mPrivateKey;
    }

    public String getPlayerName() {
        if (mPlayerName == null)
            return getPrefString("SSAPI_PLAYER_INFO_NAME", null);
        return mPlayerName;
    }

    /**
     * Registers or links a player through a Facebook account, or reuses a stored registration. The
     * listener gets (success, byNew), and byNew is true only when the server's reply says new is
     * true.
     */
    public void playerRegisterToFacebook(String realm,
                                         String user_id,
                                         String access_token,
                                         String client_id,
                                         final OnSSApiPlayerRegisterListener listener) {
        // All four stored values must be present to take the shortcut. Only their presence is
        // checked; the stored Facebook id is not compared with user_id.
        String publicKey = getPrefString("SSAPI_PUBLIC_KEY", null);
        String privateKey = getPrefString("SSAPI_PRIVATE_KEY", null);
        String realmInfo = getPrefString("SSAPI_REALM", null);
        String fbUserId = getPrefString("SSAPI_FACEBOOK_USERID", null);

        // Example: keys and realm stored by playerRegister but no Facebook id means the shortcut
        // is skipped. The server is then asked, and its reply overwrites the stored keys.
        if (publicKey != null && privateKey != null && realmInfo != null && fbUserId != null) {
            mPublicKey = publicKey;
            mPrivateKey = privateKey;
            mRealm = realmInfo;
            mPlayerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);
            SSLog.d(LOG_TAG, "Already registered. Call listener with local data, user_id=" + mPlayerName);
            // The cached path calls the listener synchronously on the caller's thread, with byNew
            // false, before any network check.
            listener.onSSApiPlayerRegistered(true, false);
            return;
        }

        // When offline, the listener gets a failure synchronously and no request is made.
        if (!SSPatcher.isNetworkAvailable(mApp)) {
            SSLog.d(LOG_TAG, "network is not activated.");
            listener.onSSApiPlayerRegistered(false, false);
            return;
        }

        String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = SSUDID.getSSUDID(mApp.getApplicationContext());
            setPrefString("SSAPI_DEVICE_ID", deviceId);
        }
        SSLog.d(LOG_TAG, String.format("device id = %s", deviceId));

        String urlString = "";
        List<NameValuePair> data = null;
        try {
            urlString = String.format("%s/player/connect/facebook/register/", mUrl);
            data = new ArrayList<>();
            data.add(new BasicNameValuePair("realm", realm));
            data.add(new BasicNameValuePair("user_id", user_id));
            data.add(new BasicNameValuePair("access_token", access_token));
            data.add(new BasicNameValuePair("client_id", client_id));
        } catch (Exception e) {
        }
        // A new task is created for each call. setParam must run before execute, because
        // doInBackground reads the address, pairs and handler that setParam stores.
        HttpRequestTask task = new HttpRequestTask();
        task.setParam(urlString, data, new _ResponseHandler() {
            @Override
            public void handleResponse(boolean succeeded, String result) {
                // r also serves as the success flag: it stays non-null only when the body parsed
                // as a JSON object.
                JSONObject r = null;
                boolean isNew = false;
                if (succeeded && result != null) {
                    try {
                        r = new JSONObject(result);
                        // optString gives an empty string for a missing key, so a reply that lacks
                        // the keys still counts as success and stores empty strings. Those strings
                        // are non-null, so the next shortcut check treats the player as
                        // registered.
                        mPublicKey = r.optString("public_key");
                        mPrivateKey = r.optString("private_key");
                        mPlayerName = r.optString("name");
                        mRealm = r.optString("realm");
                        // optBoolean gives false when "new" is absent.
                        isNew = r.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        r = null;
                    }

                    if (r != null) {
                        // Saves the new identity together with the Facebook id; the stored id is
                        // what lets the next call take the shortcut.
                        setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
                        setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey);
                        setPrefString("SSAPI_REALM", mRealm);
                        setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
                        setPrefString("SSAPI_FACEBOOK_USERID", user_id);
                        listener.onSSApiPlayerRegistered(true, isNew);
                        return;
                    }
                }
                // Reached on transport failure, a null body, or a body that is not a JSON object.
                // Fields and preferences are left untouched in these cases.
                listener.onSSApiPlayerRegistered(false, false);
            }

        });
        // Runs on the shared network executor. The empty array fills the task's varargs parameter.
        task.execute(SSNetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Same flow as the Facebook variant, but the shortcut depends on the stored Kakao id, and the
     * SDK version is also sent as sdkver. Unlike the Facebook variant, this one logs nothing when
     * offline.
     */
    public void playerRegisterToKakao(String realm,
                                      String user_id,
                                      String access_token,
                                      String client_id,
                                      String sdk_version,
                                      final OnSSApiPlayerRegisterListener listener) {
        String publicKey = getPrefString("SSAPI_PUBLIC_KEY", null);
        String privateKey = getPrefString("SSAPI_PRIVATE_KEY", null);
        String realmInfo = getPrefString("SSAPI_REALM", null);
        String kakaoUserId = getPrefString("SSAPI_KAKAO_USERID", null);

        // The shortcut needs the stored Kakao id, so a Facebook-only registration does not satisfy
        // it.
        if (publicKey != null && privateKey != null && realmInfo != null && kakaoUserId != null) {
            mPublicKey = publicKey;
            mPrivateKey = privateKey;
            mRealm = realmInfo;
            mPlayerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);
            SSLog.d(LOG_TAG, "Already registered. Call listener with local data, user_id=" + mPlayerName);
            listener.onSSApiPlayerRegistered(true, false);
            return;
        }

        if (!SSPatcher.isNetworkAvailable(mApp)) {
            listener.onSSApiPlayerRegistered(false, false);
            return;
        }

        String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = SSUDID.getSSUDID(mApp.getApplicationContext());
            setPrefString("SSAPI_DEVICE_ID", deviceId);
        }

        String urlString = "";
        List<NameValuePair> data = null;
        try {
            urlString = String.format("%s/player/connect/kakao/register/", mUrl);
            data = new ArrayList<>();
            data.add(new BasicNameValuePair("realm", realm));
            data.add(new BasicNameValuePair("user_id", user_id));
            data.add(new BasicNameValuePair("access_token", access_token));
            data.add(new BasicNameValuePair("client_id", client_id));
            data.add(new BasicNameValuePair("sdkver", sdk_version));
        } catch (Exception e) {
        }
        HttpRequestTask task = new HttpRequestTask();
        task.setParam(urlString, data, new _ResponseHandler() {
            @Override
            public void handleResponse(boolean succeeded, String result) {
                JSONObject r = null;
                boolean isNew = false;
                if (succeeded && result != null) {
                    try {
                        r = new JSONObject(result);
                        mPublicKey = r.optString("public_key");
                        mPrivateKey = r.optString("private_key");
                        mPlayerName = r.optString("name");
                        mRealm = r.optString("realm");
                        isNew = r.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        r = null;
                    }

                    if (r != null) {
                        setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
                        setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey);
                        setPrefString("SSAPI_REALM", mRealm);
                        setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
                        // Saving the Kakao id is what lets later calls skip the server.
                        setPrefString("SSAPI_KAKAO_USERID", user_id);
                        listener.onSSApiPlayerRegistered(true, isNew);
                        return;
                    }
                }
                listener.onSSApiPlayerRegistered(false, false);
            }
        });
        task.execute(SSNetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Minimal form-field pair. It rejects a null or empty name when constructed, and stores a null
     * value as is.
     */
    private static class BasicNameValuePair implements NameValuePair {
        private String name;
        private String value;

        public BasicNameValuePair(String name, String value) {
            if (TextUtils.isEmpty(name))
                throw new IllegalArgumentException("Name must not be null");
            this.name = name;
            this.value = value;

        }

        public String getName() {
            return this.name;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Exposes only the two accessors that HttpRequestTask reads when it builds the form body.
     */
    private interface NameValuePair {
        String getName();

        String getValue();
    }

    /**
     * Returns defValue when no application is set or no preference object is available. Otherwise
     * it returns the stored string, or defValue when the key is missing.
     */
    public String getPrefString(String key, String defValue) {
        if (mApp == null) {
            return defValue;
        }
        SharedPreferences pref = mApp.getSharedPreferences(DefaultPrefConf, Activity.MODE_PRIVATE);
        if (pref == null) {
            return defValue;
        }
        return pref.getString(key, defValue);
    }

    /**
     * Removes one key, and returns early when the key is absent, so no editor is created. apply()
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    public void clearPref(String key) {
        if (mApp == null) {
            return;
        }
        final SharedPreferences pref = mApp.getSharedPreferences(DefaultPrefConf, Activity.MODE_PRIVATE);
        if (pref == null) {
            return;
        }
        if (!pref.contains(key)) {
            return;
        }
        Editor edit = pref.edit();
        if (edit == null) {
            return;
        }
        edit.remove(key);
        edit.apply();
    }

    /**
     * Stores a string under key. On Android a null value acts as removal, which is how
     * playerUnRegister clears its entries.
     */
    public void setPrefString(String key, String val) {
        if (mApp == null) {
            return;
        }
        final SharedPreferences pref = mApp.getSharedPreferences(DefaultPrefConf, Activity.MODE_PRIVATE);
        if (pref == null) {
            return;
        }
        Editor edit = pref.edit();
        if (edit == null) {
            return;
        }
        edit.putString(key, val);
        edit.apply();
    }

    /**
     * Registers a device-based player in realm, or reuses any stored registration. Unlike the
     * social variants, the shortcut needs only the keys and the realm, so a stored Facebook or
     * Kakao registration also satisfies it.
     */
    public void playerRegister(String realm,
                               final OnSSApiPlayerRegisterListener listener) {
        String publicKey = getPrefString("SSAPI_PUBLIC_KEY", null);
        String privateKey = getPrefString("SSAPI_PRIVATE_KEY", null);
        String realmInfo = getPrefString("SSAPI_REALM", null);

        if (publicKey != null && privateKey != null && realmInfo != null) {
            mPublicKey = publicKey;
            mPrivateKey = privateKey;
            mRealm = realmInfo;
            // Name may still be null here if it was never stored, because the shortcut does not
            // require it.
            mPlayerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);
            SSLog.d(LOG_TAG, "Already registered. Call listener with local data, user_id=" + mPlayerName);
            listener.onSSApiPlayerRegistered(true, false);
            return;
        }

        if (!SSPatcher.isNetworkAvailable(mApp)) {
            listener.onSSApiPlayerRegistered(false, false);
            return;
        }

        // The device id is generated once through SSUDID and saved, and later calls reuse the
        // saved value. Here it is sent as device_id.
        String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = SSUDID.getSSUDID(mApp.getApplicationContext());
            setPrefString("SSAPI_DEVICE_ID", deviceId);
        }

        String urlString = "";
        List<NameValuePair> data = null;
        try {
            urlString = String.format("%s/player/register/", mUrl);
            data = new ArrayList<>();
            data.add(new BasicNameValuePair("realm", realm));
            data.add(new BasicNameValuePair("device_id", deviceId));
        } catch (Exception e) {
        }
        HttpRequestTask task = new HttpRequestTask();
        task.setParam(urlString, data, new _ResponseHandler() {
            @Override
            public void handleResponse(boolean succeeded, String result) {
                JSONObject r = null;
                boolean isNew = false;
                if (succeeded && result != null) {
                    try {
                        r = new JSONObject(result);
                        mPublicKey = r.optString("public_key");
                        mPrivateKey = r.optString("private_key");
                        mPlayerName = r.optString("name");
                        mRealm = r.optString("realm");
                        isNew = r.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        r = null;
                    }

                    if (r != null) {
                        // Unlike the social variants, no external account id is stored.
                        setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
                        setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey);
                        setPrefString("SSAPI_REALM", mRealm);
                        setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
                        listener.onSSApiPlayerRegistered(true, isNew);
                        return;
                    }
                }
                listener.onSSApiPlayerRegistered(false, false);
            }
        });
        task.execute(SSNetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Every failure path in this class passes byNew as false, and so does the cached shortcut.
     */
    public interface OnSSApiPlayerRegisterListener {
        /**
         * 유저 등록 결과를 전달.
         *
         * @param byNew     유저 신규등록.
         */
        void onSSApiPlayerRegistered(boolean success, boolean byNew);
    }


    /**
     * Deletes the player on the server, then wipes local state. It sends the in-memory private
     * key, which is null unless a register or login call has loaded it, together with the device
     * id.
     */
    public void playerUnRegister(String realm,
                                 final OnSSApiPlayerUnRegisterListener listener) {
        if (!SSPatcher.isNetworkAvailable(mApp)) {
            listener.onSSApiPlayerUnRegistered(false);
            return;
        }

        String urlString = "";
        List<NameValuePair> data = null;
        try {
            urlString = String.format("%s/player/unregister/", mUrl);
            // The device id is created here too if it is missing, so a device that never
            // registered still sends one.
            String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
            if (deviceId == null) {
                deviceId = SSUDID.getSSUDID(mApp.getApplicationContext());
                setPrefString("SSAPI_DEVICE_ID", deviceId);
            }

            data = new ArrayList<>();
            data.add(new BasicNameValuePair("private_key", mPrivateKey));
            data.add(new BasicNameValuePair("device_id", deviceId));
        } catch (Exception e) {
            // Any exception while building the request is reported synchronously as a failure.
            listener.onSSApiPlayerUnRegistered(false);
            return;
        }
        HttpRequestTask task = new HttpRequestTask();
        task.setParam(urlString, data, new _ResponseHandler() {
            @Override
            public void handleResponse(boolean succeeded, String result) {
                // Only transport success is checked; the reply body is not inspected.
                if (succeeded) {
                    // Writing null removes each key. playerLogout then clears the same keys again,
                    // finding them already gone, and also clears the social ids and fields.
                    setPrefString("SSAPI_PUBLIC_KEY", null);
                    setPrefString("SSAPI_PRIVATE_KEY", null);
                    setPrefString("SSAPI_REALM", null);
                    setPrefString("SSAPI_PLAYER_INFO_NAME", null);
                    playerLogout();
                    listener.onSSApiPlayerUnRegistered(true);
                } else {
                    listener.onSSApiPlayerUnRegistered(false);
                }
            }
        });
        task.execute(SSNetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface OnSSApiPlayerUnRegisterListener {
        /**
         * 유저 삭제 결과를 전달.
         */
        void onSSApiPlayerUnRegistered(boolean success);
    }


    /**
     * Asks the server to delete one metadata key of the current player. fTag is sent as _tag when
     * it is non-blank, and it is handed back unchanged in every callback.
     */
    public void playerClearMeta(String key, final String fTag, final OnSSApiPlayerClearMetaListener listener) {
        if (!SSPatcher.isNetworkAvailable(mApp)) {
            listener.onSSApiPlayerClearMeta(false, fTag);
            return;
        }

        List<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("private_key", mPrivateKey));
        data.add(new BasicNameValuePair("key", key));
        // A blank tag, such as "" or "  " (whose trimmed length is 0), is not sent at all.
        if (fTag != null && fTag.trim().length() > 0) {
            data.add(new BasicNameValuePair("_tag", fTag));
        }

        String urlString = String.format("%s/player/clear_meta/", mUrl);
        HttpRequestTask task = new HttpRequestTask();
        task.setParam(urlString, data, new _ResponseHandler() {
            @Override
            public void handleResponse(boolean succeeded, String result) {
                // Any non-null body counts as success; its contents are not checked.
                if (succeeded && result != null) {
                    listener.onSSApiPlayerClearMeta(true, fTag);
                } else {
                    listener.onSSApiPlayerClearMeta(false, fTag);
                }
            }
        });
        task.execute(SSNetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface OnSSApiPlayerClearMetaListener {
        /**
         * 메타 데이터 삭제 결과를 전달.
         */
        void onSSApiPlayerClearMeta(boolean success, String fTag);
    }

    /**
     * Reads a metadata value with a GET that carries the public key and the key in the query. The
     * raw body string is passed through as the value.
     */
    public void playerGetMeta(String key, final OnSSApiPlayerGetMetaListener listener) {
        if (!SSPatcher.isNetworkAvailable(mApp)) {
            listener.onSSApiPlayerGetMeta(false, null);
            return;
        }

        String urlString = String.format("%s/player/get_meta?public_key=%s&key=%s", mUrl, mPublicKey, key);

        HttpRequestTask task = new HttpRequestTask();
        // A null pair list makes HttpRequestTask send a GET instead of a POST.
        task.setParam(urlString, null, new _ResponseHandler() {
            @Override
            public void handleResponse(boolean succeeded, String result) {
                if (succeeded && result != null) {
                    listener.onSSApiPlayerGetMeta(true, result);
                } else {
                    listener.onSSApiPlayerGetMeta(false, null);
                }
            }
        });
        task.execute(SSNetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface OnSSApiPlayerGetMetaListener {
        /**
         * 메타 데이터 조회 결과를 전달.
         */
        void onSSApiPlayerGetMeta(boolean success, Object value);
    }

    /**
     * Reads the metadata of a player found by Kakao user id and client id, not by the current key
     * pair, through a form POST.
     */
    public void playerGetMetaByKakaoId(String kakaoId, String clientId, String key, final String fTag, final OnSSApiPlayerGetMetaByConnectIdListener listener) {
        if (!SSPatcher.isNetworkAvailable(mApp)) {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, fTag);
            return;
        }

        String urlString = "";
        List<NameValuePair> data = null;
        try {
            urlString = String.format("%s/player/connect/kakao/meta/", mUrl);
            data = new ArrayList<>();
            data.add(new BasicNameValuePair("key", key));
            data.add(new BasicNameValuePair("user_id", kakaoId));
            data.add(new BasicNameValuePair("client_id", clientId));
            if (fTag != null && fTag.trim().length() > 0) {
                data.add(new BasicNameValuePair("_tag", fTag));
            }
        } catch (Exception e) {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, fTag);
            return;
        }

        HttpRequestTask task = new HttpRequestTask();
        task.setParam(urlString, data, new _ResponseHandler() {
            @Override
            public void handleResponse(boolean succeeded, String result) {
                if (succeeded && result != null) {
                    try {
                        final JSONObject r = new JSONObject(result);
                        // On success the listener gets the server's _tag, or an empty string when
                        // the reply has none, not the fTag that was passed in. The failure paths
                        // pass fTag.
                        String tag = r.optString("_tag", "");
                        // toString re-serializes the parsed object, so the listener gets compact
                        // JSON rather than the exact raw body.
                        listener.onSSApiPlayerGetMetaByConnectId(true, r.toString(), tag);
                    } catch (Exception e) {
                        listener.onSSApiPlayerGetMetaByConnectId(false, null, fTag);
                    }
                } else {
                    listener.onSSApiPlayerGetMetaByConnectId(false, null, fTag);
                }
            }
        });
        task.execute(SSNetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Same request and reply handling as the Kakao lookup, sent to the Facebook endpoint.
     */
    public void playerGetMetaByFacebookId(String facebookId, String clientId, String key, final String fTag, final OnSSApiPlayerGetMetaByConnectIdListener listener) {
        if (!SSPatcher.isNetworkAvailable(mApp)) {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, fTag);
            return;
        }

        String urlString = "";
        List<NameValuePair> data = null;
        try {
            urlString = String.format("%s/player/connect/facebook/meta/", mUrl);
            data = new ArrayList<>();
            data.add(new BasicNameValuePair("key", key));
            data.add(new BasicNameValuePair("user_id", facebookId));
            data.add(new BasicNameValuePair("client_id", clientId));
            if (fTag != null && fTag.trim().length() > 0) {
                data.add(new BasicNameValuePair("_tag", fTag));
            }
        } catch (Exception e) {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, fTag);
            return;
        }

        HttpRequestTask task = new HttpRequestTask();
        task.setParam(urlString, data, new _ResponseHandler() {
            @Override
            public void handleResponse(boolean succeeded, String result) {
                if (succeeded && result != null) {
                    try {
                        final JSONObject r = new JSONObject(result);
                        String tag = r.optString("_tag", "");
                        listener.onSSApiPlayerGetMetaByConnectId(true, r.toString(), tag);
                    } catch (Exception e) {
                        listener.onSSApiPlayerGetMetaByConnectId(false, null, fTag);
                    }
                } else {
                    listener.onSSApiPlayerGetMetaByConnectId(false, null, fTag);
                }
            }
        });
        task.execute(SSNetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface OnSSApiPlayerGetMetaByConnectIdListener {
        /**
         * 메타 데이터 조회 결과를 전달.
         *
         * @param result JSON string, on network failed is set to null.
         */
        void onSSApiPlayerGetMetaByConnectId(boolean success, Object result, String fTag);
    }

    /**
     * Writes value under key, may apply operator, and asks the server to return the value stored
     * under getKey, or under key when getKey is blank. The listener receives that returned object
     * as a JSON string, together with the server's _tag.
     */
    public void playerSetMetaExtension(String key, String value, final String fTag, final String getKey, final String operator, final OnSSApiPlayerSetMetaExtensionListener listener) {
        if (!SSPatcher.isNetworkAvailable(mApp)) {
            listener.onSSApiPlayerSetMetaExtension(false, null, fTag);
            return;
        }

        String urlString = "";
        List<NameValuePair> data = null;
        // Defaults the read-back key to the key being written.
        String fReadGetKey = key;
        try {
            urlString = String.format("%s/player/set_meta/", mUrl);
            data = new ArrayList<>();
            data.add(new BasicNameValuePair("value", value));
            data.add(new BasicNameValuePair("private_key", mPrivateKey));
            data.add(new BasicNameValuePair("key", key));
            if (fTag != null && fTag.trim().length() > 0) {
                data.add(new BasicNameValuePair("_tag", fTag));
            }
            // Example: key "coins" with getKey null sends getkey=coins. getKey "stats" sends
            // getkey=stats, and the reply must then hold a "stats" object.
            if (getKey != null && getKey.trim().length() > 0) {
                fReadGetKey = getKey;
            }
            if (operator != null && operator.trim().length() > 0) {
                data.add(new BasicNameValuePair("operator", operator));
            }

            data.add(new BasicNameValuePair("getkey", fReadGetKey));
        } catch (Exception e) {
            listener.onSSApiPlayerSetMetaExtension(false, null, fTag);
            return;
        }

        // Copied into a final local so that the anonymous handler can capture it.
        final String fRealGetKey = fReadGetKey;
        HttpRequestTask task = new HttpRequestTask();
        task.setParam(urlString, data, new _ResponseHandler() {
            @Override
            public void handleResponse(boolean succeeded, String result) {
                if (succeeded && result != null) {
                    try {
                        JSONObject r = new JSONObject(result);
                        // Success needs both success true and an object under the read-back key.
                        // getJSONObject throws when that entry is missing or is not an object (a
                        // plain number, for instance), and the catch turns that into a failure.
                        if (r.optBoolean("success", false)) {
                            JSONObject value = r.getJSONObject(fRealGetKey);
                            String tag = r.optString("_tag", "");
                            listener.onSSApiPlayerSetMetaExtension(true, value.toString(), tag);
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                listener.onSSApiPlayerSetMetaExtension(false, null, fTag);
            }
        });
        task.execute(SSNetworkThreadExecutor.inst(), new Long[0]);
    }


    public interface OnSSApiPlayerSetMetaExtensionListener {
        /**
         * 메타 데이터를 저장하고, 저장된 값을 전달.
         *
         * @param result JSON string, on network failed is set to null.
         */
        void onSSApiPlayerSetMetaExtension(boolean success, Object result, String fTag);
    }

    /**
     * A plain write of value under key. Success requires success true in the reply JSON, unlike
     * playerClearMeta, which accepts any body.
     */
    public void playerSetMeta(String key, String value, final OnSSApiPlayerSetMetaListener listener) {
        if (!SSPatcher.isNetworkAvailable(mApp)) {
            listener.onSSApiPlayerSetMeta(false);
            return;
        }

        String urlString = "";
        List<NameValuePair> data = null;
        try {
            urlString = String.format("%s/player/set_meta/", mUrl);
            data = new ArrayList<>();
            data.add(new BasicNameValuePair("value", value));
            data.add(new BasicNameValuePair("private_key", mPrivateKey));
            data.add(new BasicNameValuePair("key", key));
        } catch (Exception e) {
            listener.onSSApiPlayerSetMeta(false);
            return;
        }
        HttpRequestTask task = new HttpRequestTask();
        task.setParam(urlString, data, new _ResponseHandler() {
            @Override
            public void handleResponse(boolean succeeded, String result) {
                try {
                    // A body that is not JSON throws inside the condition and falls through to
                    // failure.
                    if (succeeded && result != null && (new JSONObject(result)).optBoolean("success", false)) {
                        listener.onSSApiPlayerSetMeta(true);
                        return;
                    }
                } catch (Exception e) {
                }
                listener.onSSApiPlayerSetMeta(false);
            }
        });
        task.execute(SSNetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Logs in with email and password for realm. On success it replaces the in-memory and stored
     * identity the same way a registration does, but stores no social id.
     */
    public void playerLogin(String realm, String email, String password, final OnSSApiPlayerLoginListener listener) {
        if (!SSPatcher.isNetworkAvailable(mApp)) {
            listener.onSSApiPlayerLoggedin(false);
            return;
        }

        String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = SSUDID.getSSUDID(mApp.getApplicationContext());
            setPrefString("SSAPI_DEVICE_ID", deviceId);
        }

        String urlString = "";
        List<NameValuePair> data = null;
        try {
            urlString = String.format("%s/player/login/", mUrl);
            data = new ArrayList<>();
            data.add(new BasicNameValuePair("realm", realm));
            data.add(new BasicNameValuePair("email", email));
            data.add(new BasicNameValuePair("password", password));
            data.add(new BasicNameValuePair("device_id", deviceId));
        } catch (Exception e) {
            listener.onSSApiPlayerLoggedin(false);
            return;
        }
        HttpRequestTask task = new HttpRequestTask();
        task.setParam(urlString, data, new _ResponseHandler() {
            @Override
            public void handleResponse(boolean succeeded, String result) {
                if (succeeded && result != null) {
                    try {
                        JSONObject r = new JSONObject(result);
                        // optBoolean without a default gives false when the entry is absent, so a
                        // reply without success is a failure and logs its message, which is empty
                        // if absent.
                        if (r.optBoolean("success")) {
                            mPublicKey = r.optString("public_key");
                            mPrivateKey = r.optString("private_key");
                            mRealm = r.optString("realm");
                            mPlayerName = r.optString("name");

                            setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
                            setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey);
                            setPrefString("SSAPI_REALM", mRealm);
                            setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
                            listener.onSSApiPlayerLoggedin(true);
                            return;
                        } else {
                            String msg = r.optString("message");
                            SSLog.e("SSAPI", msg);
                        }
                    } catch (Exception e) {
                    }
                }
                listener.onSSApiPlayerLoggedin(false);
            }
        });
        task.execute(SSNetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface OnSSApiPlayerLoginListener {
        /**
         * 로그인 결과를 전달.
         */
        void onSSApiPlayerLoggedin(boolean success);
    }

    /**
     * Posts payment details for a Kakao user, with every value sent as the given string. Success
     * needs success true in the reply.
     */
    public void connectKakaoSendPayment(String kakaoId, String clientId, String platform, String os, String price, String currency, String countryIso, final OnSSApiConnectKakaoSendPaymentListener listener) {
        if (!SSPatcher.isNetworkAvailable(mApp)) {
            listener.onSSApiConnectkakaoSendPayment(false);
            return;
        }

        String urlString = "";
        List<NameValuePair> data = null;
        try {
            urlString = String.format("%s/player/connect/kakao/payment/", mUrl);
            data = new ArrayList<>();
            data.add(new BasicNameValuePair("user_id", kakaoId));
            data.add(new BasicNameValuePair("client_id", clientId));
            data.add(new BasicNameValuePair("platform", platform));
            data.add(new BasicNameValuePair("os", os));
            data.add(new BasicNameValuePair("price", price));
            data.add(new BasicNameValuePair("currency", currency));
            data.add(new BasicNameValuePair("country_iso", countryIso));
        } catch (Exception e) {
            listener.onSSApiConnectkakaoSendPayment(false);
            return;
        }
        HttpRequestTask task = new HttpRequestTask();
        task.setParam(urlString, data, new _ResponseHandler() {
            @Override
            public void handleResponse(boolean succeeded, String result) {
                try {
                    if (succeeded && result != null && (new JSONObject(result)).optBoolean("success", false)) {
                        listener.onSSApiConnectkakaoSendPayment(true);
                        return;
                    }
                } catch (Exception e) {
                }
                listener.onSSApiConnectkakaoSendPayment(false);
            }
        });
        task.execute(SSNetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface OnSSApiConnectKakaoSendPaymentListener {
        void onSSApiConnectkakaoSendPayment(boolean success);
    }

    public interface OnSSApiPlayerSetMetaListener {
        void onSSApiPlayerSetMeta(boolean success);
    }

    /**
     * Fetches the player record by public key. When the body parses, it caches the name and email
     * from it and passes the raw body through; missing fields are cached as empty strings.
     */
    public void playerGetInfo(final OnSSApiPlayerGetInfoListener listener) {
        if (!SSPatcher.isNetworkAvailable(mApp)) {
            listener.onSSApiPlayerGetInfo(false, null);
            return;
        }

        String urlString = String.format("%s/player/get_info?public_key=%s", mUrl, mPublicKey);

        HttpRequestTask task = new HttpRequestTask();
        task.setParam(urlString, null, new _ResponseHandler() {
            @Override
            public void handleResponse(boolean succeeded, String result) {
                if (succeeded && result != null) {
                    try {
                        // Parsing is the only check here; a reply without a success flag still
                        // counts as success.
                        final JSONObject r = new JSONObject(result);
                        mPlayerName = r.optString("name");
                        mPlayerEmail = r.optString("email");
                        listener.onSSApiPlayerGetInfo(true, result);
                        return;
                    } catch (Exception e) {
                    }
                }
                listener.onSSApiPlayerGetInfo(false, null);
            }
        });
        task.execute(SSNetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface OnSSApiPlayerGetInfoListener {
        /**
         * 유저 정보를 얻음.
         *
         * @param result JSON string, on network failed is set to null.
         */
        void onSSApiPlayerGetInfo(boolean success, Object result);
    }

    /**
     * Updates any of name, email and password, leaving each null argument out of the form. On
     * success only the in-memory name and email change; preferences keep the old name, so
     * getPlayerName returns the new one only while the field stays set.
     */
    public void playerSetInfo(final String name,
                              final String email,
                              String password,
                              String oldPassword,
                              final OnSSApiPlayerSetInfoListener listener) {
        if (!SSPatcher.isNetworkAvailable(mApp)) {
            // Failure callbacks always carry a message, and success always carries null.
            listener.onSSApiPlayerSetInfo(false, "network error");
            return;
        }

        String urlString = String.format("%s/player/set_info/", mUrl);
        List<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("private_key", mPrivateKey));
        if (name != null) {
            data.add(new BasicNameValuePair("name", name));
        }
        if (email != null) {
            data.add(new BasicNameValuePair("email", email));
        }
        if (password != null) {
            data.add(new BasicNameValuePair("password", password));
        }
        if (oldPassword != null) {
            data.add(new BasicNameValuePair("old_password", oldPassword));
        }

        HttpRequestTask task = new HttpRequestTask();
        task.setParam(urlString, data, new _ResponseHandler() {
            @Override
            public void handleResponse(boolean succeeded, String result) {
                if (succeeded && result != null) {
                    try {
                        final JSONObject r = new JSONObject(result);
                        if (r.optBoolean("success", false)) {
                            if (name != null) {
                                mPlayerName = name;
                            }
                            if (email != null) {
                                mPlayerEmail = email;
                            }
                            listener.onSSApiPlayerSetInfo(true, null);
                            return;
                        } else if (!r.isNull("message")) {
                            listener.onSSApiPlayerSetInfo(false, r.getString("message"));
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                listener.onSSApiPlayerSetInfo(false, String.format("error"));
            }
        });
        task.execute(SSNetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface OnSSApiPlayerSetInfoListener {
        /**
         * 유저 정보를 변경함.
         */
        void onSSApiPlayerSetInfo(boolean success, String message);
    }

    /**
     * Sends a GET for the counter named fKey, which goes straight into the path. The raw body is
     * returned together with the key.
     */
    public void counterDetailGet(final String fKey, final OnSSApiCounterDetailGetListener listener) {
        if (!SSPatcher.isNetworkAvailable(mApp)) {
            listener.onSSApiCounterDetailGet(false, fKey, null);
            return;
        }

        String urlString = String.format("%s/counter/%s", mUrl, fKey);
        HttpRequestTask task = new HttpRequestTask();
        task.setParam(urlString, null, new _ResponseHandler() {
            @Override
            public void handleResponse(boolean succeeded, String result) {
                if (succeeded && result != null) {
                    listener.onSSApiCounterDetailGet(true, fKey, result);
                    return;
                }
                listener.onSSApiCounterDetailGet(false, fKey, null);
            }
        });
        task.execute(SSNetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface OnSSApiCounterDetailGetListener {
        /**
         * 카운터 정보를 얻음.
         */
        void onSSApiCounterDetailGet(boolean success, String fKey, Object value);
    }

    /**
     * Posts to the same counter path as counterDetailGet; only the presence of a form body tells a
     * set apart from a get.
     */
    public void counterDetailSet(final String fKey,
                                 int value,
                                 String title,
                                 String password,
                                 final OnSSApiCounterDetailSetListener listener) {
        if (!SSPatcher.isNetworkAvailable(mApp)) {
            listener.onSSApiCounterDetailSet(false, fKey, null);
            return;
        }

        String urlString = String.format("%s/counter/%s", mUrl, fKey);
        List<NameValuePair> data = new ArrayList<>();

        // Locale.US keeps the digits ASCII; for example -15 becomes "-15".
        String str = String.format(Locale.US, "%d", value);
        data.add(new BasicNameValuePair("value", str));
        if (title != null) {
            data.add(new BasicNameValuePair("title", title));
        }
        if (password != null) {
            data.add(new BasicNameValuePair("password", password));
        }
        HttpRequestTask task = new HttpRequestTask();
        task.setParam(urlString, data, new _ResponseHandler() {
            @Override
            public void handleResponse(boolean succeeded, String result) {
                // Any non-null body counts as success and is passed through raw.
                if (succeeded && result != null) {
                    listener.onSSApiCounterDetailSet(true, fKey, result);
                    return;
                }
                listener.onSSApiCounterDetailSet(false, fKey, null);
            }
        });
        task.execute(SSNetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface OnSSApiCounterDetailSetListener {
        /**
         * 카운터 정보를 변경함.
         */
        void onSSApiCounterDetailSet(boolean success, String fKey, Object value);
    }

    /**
     * Asks how often the current player took part in eventId. The count comes from the reply's
     * count entry, which is 0 when missing, and it is 0 on every failure.
     */
    public void eventCheck(final int eventId, final OnSSApiEventCheckListener listener) {
        if (!SSPatcher.isNetworkAvailable(mApp)) {
            listener.onSSApiEventCheck(false, 0);
            return;
        }

        // Locale.US makes %d write ASCII digits in the path.
        String urlString = String.format(Locale.US, "%s/event/check/%d/?public_key=%s", mUrl, eventId, mPublicKey);
        HttpRequestTask task = new HttpRequestTask();
        task.setParam(urlString, null, new _ResponseHandler() {
            @Override
            public void handleResponse(boolean succeeded, String result) {
                if (succeeded && result != null) {
                    try {
                        JSONObject r = new JSONObject(result);
                        if (r.optBoolean("success", false)) {
                            int c = r.optInt("count");
                            listener.onSSApiEventCheck(true, c);
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                listener.onSSApiEventCheck(false, 0);
            }
        });
        task.execute(SSNetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Applies the current player to eventId. It may also name another player through
     * for_public_key and for_name_key, each sent only when non-null.
     */
    public void recommendEventApply(final int eventId, final String forPublicKey, final String forNameKey, final OnSSApiEventApplyListener listener) {
        if (!SSPatcher.isNetworkAvailable(mApp)) {
            listener.onSSApiEventApplied(false, 0);
            return;
        }

        String urlString = String.format("%s/event/apply/", mUrl);
        List<NameValuePair> data = new ArrayList<>();

        // getRawOffset is in milliseconds and ignores daylight saving, and dividing by 1000 gives
        // seconds. Example: UTC+9 gives 32400000 ms, then 32400, then "+32400"; UTC-5 gives
        // "-18000".
        int s = TimeZone.getDefault().getRawOffset() / 1000;
        // %+d always writes a sign. No Uri.encode is needed here because the form body encodes the
        // plus itself.
        String tzStr = String.format(Locale.US, "%+d", s);
        data.add(new BasicNameValuePair("tz_offset", tzStr));
        data.add(new BasicNameValuePair("private_key", mPrivateKey));
        String strEventId = String.format(Locale.US, "%d", eventId);
        data.add(new BasicNameValuePair("event_id", strEventId));
        if (forPublicKey != null) {
            data.add(new BasicNameValuePair("for_public_key", forPublicKey));
        }
        if (forNameKey != null) {
            data.add(new BasicNameValuePair("for_name_key", forNameKey));
        }

        HttpRequestTask task = new HttpRequestTask();
        task.setParam(urlString, data, new _ResponseHandler() {
            @Override
            public void handleResponse(boolean succeeded, String result) {
                if (succeeded && result != null) {
                    try {
                        JSONObject r = new JSONObject(result);
                        if (r.optBoolean("success", false)) {
                            int c = r.optInt("count");
                            listener.onSSApiEventApplied(true, c);
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                listener.onSSApiEventApplied(false, 0);
            }
        });
        task.execute(SSNetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface OnSSApiEventApplyListener {
        /**
         * 이벤트 참여.
         */
        void onSSApiEventApplied(boolean success, int count);
    }

    public interface OnSSApiEventCheckListener {
        /**
         * 이벤트 참여여부 확인.
         */
        void onSSApiEventCheck(boolean success, int count);
    }

    /**
     * Lists the events for the player's realm, dropping those the player cannot join again.
     */
    public void eventList(boolean all, final OnSSApiEventListListener listener) {
        if (!SSPatcher.isNetworkAvailable(mApp)) {
            listener.onSSApiEventList(false, null);
            return;
        }

        int s = TimeZone.getDefault().getRawOffset() / 1000;
        // Uri.encode turns the leading + into %2B, because an unencoded + in a query is read as a
        // space.
        String tzStr = Uri.encode(String.format(Locale.US, "%+d", s));

        // String.valueOf(all) sends "true" or "false".
        String urlString = String.format("%s/event/?public_key=%s&realm=%s&tz_offset=%s&all=%s", mUrl, mPublicKey, mRealm, tzStr, String.valueOf(all));
        HttpRequestTask task = new HttpRequestTask();
        task.setParam(urlString, null, new _ResponseHandler() {
            @Override
            public void handleResponse(boolean succeeded, String result) {
                if (succeeded && result != null) {
                    try {
                        JSONArray events = new JSONArray(result);

                        JSONObject r;
                        JSONArray ret = new JSONArray();
                        for (int i = 0; i < events.length(); i++) {
                            // Entries that are not objects are skipped instead of failing the
                            // whole list.
                            r = events.optJSONObject(i);
                            if (r == null)
                                continue;
                            // Example: allow_multiple false with applied_count 2 is dropped;
                            // allow_multiple false with applied_count 0 is kept; allow_multiple
                            // true with applied_count 5 is kept.
                            if (r.optBoolean("allow_multiple", false) || r.optInt("applied_count", 0) == 0) {    // 다중참여가능 또는 미참여인 경우만 리턴.
                                ret.put(r);
                            }
                        }
                        // An empty array gives success with an empty list. A reply that is a JSON
                        // object rather than an array fails in the constructor and leads to
                        // failure.
                        listener.onSSApiEventList(true, ret);
                        return;
                    } catch (Exception e) {
                    }
                }
                listener.onSSApiEventList(false, null);
            }
        });
        task.execute(SSNetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface OnSSApiEventListListener {
        /**
         * 이벤트 리스트.
         *
         * @param result JSONArray로 주어짐. on network failed is returned null.
         */
        void onSSApiEventList(boolean success, Object result);
    }

    /**
     * Same reply handling as recommendEventApply, but everything goes in the query of a GET,
     * including the private key, and no for_* fields are sent.
     */
    public void eventApplyByEventId(final int eventId, final OnSSApiEventApplyListener listener) {
        if (!SSPatcher.isNetworkAvailable(mApp)) {
            listener.onSSApiEventApplied(false, 0);
            return;
        }

        int s = TimeZone.getDefault().getRawOffset() / 1000;
        String tzStr = Uri.encode(String.format(Locale.US, "%+d", s));

        String urlString = String.format(Locale.US, "%s/event/apply/?private_key=%s&event_id=%d&tz_offset=%s",
                mUrl, mPrivateKey, eventId, tzStr);
        HttpRequestTask task = new HttpRequestTask();
        task.setParam(urlString, null, new _ResponseHandler() {
            @Override
            public void handleResponse(boolean succeeded, String result) {
                if (succeeded && result != null) {
                    try {
                        JSONObject r = new JSONObject(result);
                        if (r.optBoolean("success", false)) {
                            int c = r.optInt("count");
                            listener.onSSApiEventApplied(true, c);
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                listener.onSSApiEventApplied(false, 0);
            }
        });
        task.execute(SSNetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Performs one HTTP call with the shared OkHttp client and reports to the handler from inside
     * doInBackground. Listeners therefore run on the task's background thread and are not posted
     * anywhere.
     */
    class HttpRequestTask extends SSAsyncTask<Long, Long, Long> {
        private List<NameValuePair> mData = null;
        /**
         * Full request address. It shadows the outer class's base address of the same name.
         */
        private String mUrl = "";
        private _ResponseHandler mRes = null;

        /**
         * Must be called before execute, since doInBackground reads these three fields.
         */
        public void setParam(String url, List<NameValuePair> data, _ResponseHandler res) {
            mData = data;
            mUrl = url;
            mRes = res;
        }

        @Override
        protected Long doInBackground(Long... params) {
            try {
                Request.Builder builder = new Request.Builder()
                        .url(mUrl);

                // No pairs means a GET. Any pair list, even an empty one, means a POST with a form
                // body, which is how counterDetailGet and counterDetailSet share one path.
                if (mData != null) {
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    for (NameValuePair data : mData) {
                        formBuilder.add(data.getName(), data.getValue());
                    }
                    builder.post(formBuilder.build());
                }

                Request request = builder.build();
                // execute() blocks this worker thread until the reply arrives.
                Response response = SSOkHttpClient.getSharedHttpClient().newCall(request).execute();

                // A non-2xx reply is closed and turned into an exception, so it takes the same
                // failure path as a network error.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected HTTP response: " + response.code() + " " + response.message());
                }
                // string() reads the whole body and closes it.
                mRes.handleResponse(true, response.body().string());
                return null;
            } catch (Exception e) {
                // Only the exception message is logged.
                SSLog.d(LOG_TAG, String.format("httpRequest exception : %s", e.getMessage()));
            }
            // The failure callback is guarded so that an exception thrown by the caller's listener
            // does not escape the worker.
            try {
                mRes.handleResponse(false, null);
            } catch (Exception e) {
            }
            return null;
        }
    }

    /**
     * Connects the task to a listener: succeeded true comes with the body string, and false comes
     * with null.
     */
    public interface _ResponseHandler {
        void handleResponse(boolean succeeded, String result);
    }

    /**
     * true selects the alternate base address, and false restores the constructor's. Each address
     * is formatted when its request starts, so requests already running keep the old base.
     */
    public void setTestUrl(boolean use) {
        if (use) {
            mUrl = "https://api-beta.sysavan.co.kr";
        } else {
            mUrl = "https://api.sysavan.co.kr";
        }
    }
}
