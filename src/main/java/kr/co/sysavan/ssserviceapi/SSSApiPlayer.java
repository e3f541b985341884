/*
 * Client for a player-account web service that keeps one instance per normalized realm in a static
 * map and sends each request as an asynchronous HTTP task on that instance's executor. initialize
 * must run first, because it stores the application context that preferences, device IDs and
 * request tasks all rely on. Registration and login calls first look for keys cached in a
 * per-realm SharedPreferences file. When a server response arrives, they copy the public key,
 * private key and name into fields and preferences. Later calls read those keys back through the
 * getters to authorize metadata and profile requests, and each outcome, failures included, is
 * reported through a listener interface.
 */
package kr.co.sysavan.ssserviceapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSOneThreadExecutor;
import kr.co.sysavan.sspatcher.SSUDID;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from inst, since the constructor is private; the key, name and email fields
 * act as an in-memory cache in front of the realm's preferences file.
 */
public class SSSApiPlayer {

    /**
     * Version number recorded for the "player" module during initialize; the stored value is
     * raised to this number when it is lower and is never lowered here.
     */
    private static final int SSSAPI_PLAYER_FOR_ANDROID_VERSION = 1;

    private static final String TAG = "sssapi_player";

    /**
     * Alternative base address; the constructor always starts from SSSAPI_PLAYER_URL, so this one
     * takes effect only through setUrl.
     */
    public static final String SSSAPI_PLAYER_TEST_URL = "https://player-test.cleve.re";
    public static final String SSSAPI_PLAYER_URL = "https://player.cleve.re";

    /**
     * Application context captured by the first initialize call and null until then; preference
     * writes and clears return early while it is null.
     */
    private static Context gContext = null;

    /**
     * Register callback: success tells whether keys are now available, and isNew carries the
     * response's "new" flag; every cached-key shortcut reports (true, false).
     */
    public interface OnSSSApiPlayerRegisterListener {
        void onSSSApiPlayerRegistered(boolean success, boolean isNew);
    }

    public interface OnSSSApiPlayerUnRegisterListener {
        void onSSSApiPlayerUnRegistered(boolean success);
    }

    public interface OnSSSApiPlayerGetMetaListener {
        void onSSSApiPlayerGetMeta(boolean success, JSONVar jsonVar);
    }

    public interface OnSSSApiPlayerSetMetaListener {
        void onSSSApiPlayerSetMeta(boolean success);
    }

    /**
     * tag is the same string the caller passed in, returned unchanged whether the request
     * succeeded or not.
     */
    public interface OnSSSApiPlayerClearMetaListener {
        void onSSSApiPlayerClearMeta(boolean success, String tag);
    }

    /**
     * On success jsonVar holds the response object found under the get key, and tag is the
     * response's "_tag" or an empty string; on failure jsonVar is null and tag is the caller's
     * original tag.
     */
    public interface OnSSSApiPlayerSetMetaExtensionListener {
        void onSSSApiPlayerSetMetaExtension(boolean success, JSONVar jsonVar, String tag);
    }
    

    public interface OnSSSApiPlayerGetInfoListener {
        void onSSSApiPlayerGetInfo(boolean success, JSONVar jsonVar);
    }

    /**
     * message is null on success, the server's "message" on a reported failure, and the literal
     * "error" for every other failure.
     */
    public interface OnSSSApiPlayerSetInfoListener {
        void onSSSApiPlayerSetInfo(boolean success, String message);
    }

    public interface OnSSSApiPlayerLoginListener{
        void onSSSApiPlayerLoggedin(boolean success);
    }

    /**
     * Same tag rule as the set-meta-extension callback: the response's "_tag" (empty if absent) on
     * success, the caller's tag on failure.
     */
    public interface OnSSSApiPlayerGetMetaByConnectIdListener{
        void onSSSApiPlayerGetMetaByConnectId(boolean success, JSONVar jsonVar, String tag);
    }

    public interface OnSSSApiConnectKakaoSendPaymentListener{
        void onSSSApiConnectkakaoSendPayment(boolean success);
    }



    /**
     * Normalized realm fixed at construction; it names the preferences file and is sent as the
     * "realm" form field by the register and login calls.
     */
    private final String mRealm;
    /**
     * Registry behind inst: one shared instance per normalized realm, and no entry is ever removed
     * once added.
     */
    private static ConcurrentHashMap<String, SSSApiPlayer> gRealm2SSApiPlayer =
            new ConcurrentHashMap<String, SSSApiPlayer>();

    /**
     * In-memory copies of the player's keys, name and email; null means "not loaded", in which
     * case the getters fall back to preferences.
     */
    private String mPublicKey = null;
    private String mPrivateKey = null;
    private String mPlayerName = null;
    private String mPlayerEmail = null;

    /**
     * Static, so it is shared by every realm; it is assigned only after a successful Xiaomi
     * registration in this process and gates that method's cached-login shortcut.
     */
    private static String gXiaomiSessionID = null;

    /**
     * Base address that every endpoint path is appended to, e.g. the register call formats it as
     * the base followed by "/register/".
     */
    private String mUrl = null;


    /**
     * Executor every request task of this instance runs on; it is package-private so other classes
     * of the package can replace it through setThreadPoolExecutor.
     */
    ThreadPoolExecutor mTaskExecutor;

    /**
     * Synchronized so a replacement executor is assigned under the same instance lock the other
     * synchronized methods hold.
     */
    synchronized void setThreadPoolExecutor(ThreadPoolExecutor executor) {
        mTaskExecutor = executor;
    }

    /**
     * The config flag chooses between a single-thread executor named after the realm, e.g.
     * "sssapi_player_mygame", which runs this realm's requests one after another, and the executor
     * shared with the rest of the service API.
     */
    private SSSApiPlayer(String realm) {
        mRealm = realm;
        mUrl = SSSAPI_PLAYER_URL;
        if (SSServiceApi.config_UseSeperateThreadPool) {
            setThreadPoolExecutor(new SSOneThreadExecutor("sssapi_player_" + mRealm));
        } else {
            setThreadPoolExecutor(SSServiceApi.gCommonTaskExecutor);
        }
    }

    /**
     * Access SSSApiPlayer per realm. Object is shared with same realm.
     *
     * @param realm A string that represents Realm in Player.
     * @return SSSApiPlayer
     */
    public static synchronized SSSApiPlayer inst(String realm) {

        // Normalizing first makes " MyGame " and "mygame" map to the same instance and the same
        // preferences file.
        realm = safeRealm(realm);

        // The lookup comes before the empty check; an empty realm is never stored, so it always
        // misses here and falls through to the check below.
        SSSApiPlayer aPlayer = gRealm2SSApiPlayer.get(realm);
        if (aPlayer != null) {
            return aPlayer; // reuse shared object per realm
        }

        // A realm that is empty after trimming yields null and nothing is cached, so callers must
        // handle a null instance.
        if (TextUtils.isEmpty(realm)) {
            return null;
        }

        aPlayer = new SSSApiPlayer(realm);
        gRealm2SSApiPlayer.put(realm, aPlayer);
        return aPlayer;
    }

    /**
     * Only the first call has any effect; later calls return at once even with a different
     * context. Keeping the application context means the static field does not hold on to the
     * activity or service that was passed in.
     */
    public static synchronized void initialize(Context context) {
        if (gContext == null) {
            gContext = context.getApplicationContext();
            SSServiceApi.initialize(gContext);
        } else {
            return;
        }

        // Records the module version only upward: a stored 0 becomes 1, while a stored value of 1
        // or more is left as it is.
        if (SSServiceApi.getLastVersionSSSApiForAndroid("player") < SSSAPI_PLAYER_FOR_ANDROID_VERSION){
            SSServiceApi.setLastVersionSSSApiForAndroid("player",SSSAPI_PLAYER_FOR_ANDROID_VERSION);
        }
    }

    /**
     * Trims and lowercases with Locale.US so the result does not depend on the device locale (a
     * Turkish locale, for instance, lowercases "I" differently); null passes through as null.
     */
    private static String safeRealm(String realm) {
        if (realm == null) {
            return null;
        }
        return realm.trim().toLowerCase(Locale.US);
    }

    /**
     * Clear SSAPI keys to logout.
     */
    public synchronized void playerLogout() {
        // Removes the stored credentials and both social user IDs, which also disables the
        // Facebook and Kakao cached-login shortcuts; the device ID and the Xiaomi entries stay in
        // place.
        clearPref("SSAPI_PUBLIC_KEY");
        clearPref("SSAPI_PRIVATE_KEY");
        clearPref("SSAPI_REALM");
        clearPref("SSAPI_PLAYER_INFO_NAME");
        clearPref("SSAPI_KAKAO_USERID");
        clearPref("SSAPI_FACEBOOK_USERID");

        // Both the preferences and the fields must be cleared: clearing only a field would make
        // the getters reload the stored key from preferences.
        mPublicKey = null;
        mPrivateKey = null;
        mPlayerName = null;
        mPlayerEmail = null;
    }

    /**
     * Returns the cached field, or the stored value when the field is null, without copying that
     * value into the field; the result is null when neither exists.
     */
    public synchronized String getPublicKey() {
        if (mPublicKey == null) {
            return getPrefString("SSAPI_PUBLIC_KEY", null);
        }
        return mPublicKey;
    }

    public synchronized String getPrivateKey() {
        if (mPrivateKey == null) {
            return getPrefString("SSAPI_PRIVATE_KEY", null);
        }
        return mPrivateKey;
    }

    public synchronized String getPlayerName() {
        if (mPlayerName == null) {
            return getPrefString("SSAPI_PLAYER_INFO_NAME", null);
        }
        return mPlayerName;
    }

    /**
     * Get current SSSApiPlayer realm
     * @return realm
     */
    public synchronized String getRealm() {
        return mRealm;
    }

    /**
     * Get player_id with user_id from Facebook
     * @param facebookUserID A string that represents facebook user ID.
     * @param facebookAccessToken A string that represents facebook access token.
     * @param realm A string that is sent as client_id.
     * @param aListener The listener that is notified when a playerRegister task is completed.
     */

    public synchronized void playerRegisterToFacebook(final String facebookUserID,final String facebookAccessToken,final String realm, final OnSSSApiPlayerRegisterListener aListener) {
        // An empty realm fails fast with an exception instead of reaching the listener.
        if (TextUtils.isEmpty(mRealm)) {
            throw new IllegalStateException("Realm is empty");
        }

        // Cached-login shortcut: the stored keys count only if the stored Facebook user ID equals
        // the one passed, so a different Facebook account forces a new registration.
        String anPublicKey = getPrefString("SSAPI_PUBLIC_KEY", null);
        String anPrivateKey = getPrefString("SSAPI_PRIVATE_KEY", null);
        String userID = getPrefString("SSAPI_FACEBOOK_USERID",null);

        if (anPublicKey != null && anPrivateKey != null && userID != null && userID.equals(facebookUserID)) {
            mPublicKey = anPublicKey;
            mPrivateKey = anPrivateKey;
            mPlayerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);
            SSLog.d(TAG, "Already registered. Call listener with local data, user_id=" + mPlayerName);
            // In this branch the listener runs before the method returns, rather than from the
            // request task's handler.
            aListener.onSSSApiPlayerRegistered(true, false);
            return;
        }

        // The device ID is generated once per realm and then persisted, so later calls reuse the
        // same value; this method only logs it and does not send it.
        String deviceID = getPrefString("SSAPI_DEVICE_ID", null);
        if (deviceID == null) {
            deviceID = SSUDID.getSSUDID(gContext);
            setPrefString("SSAPI_DEVICE_ID", deviceID);
        }
        SSLog.d(TAG, String.format("device id = %s", deviceID));

        // With the default base this becomes the base followed by "/connect/facebook/register/".
        final String url = String.format("%s/connect/facebook/register/", mUrl);

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("realm", mRealm);
        builder.add("user_id",facebookUserID);
        builder.add("access_token", facebookAccessToken);
        // The realm parameter goes out as client_id, separately from this instance's own realm
        // sent above.
        builder.add("client_id", realm);


        SSSApiHttpRequestTask task = SSServiceApi.createHttpRequestTask(gContext, url, builder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String body) {
                JSONObject resObj = null;
                boolean newPlayer = false;

                // A failed transport, a null body or unparsable JSON all leave resObj null and
                // lead to the failure callback.
                if (success && body != null) {
                    try {
                        resObj = new JSONObject(body);
                        // optString yields "" rather than null for a missing member, so a parsed
                        // response without keys still takes the success branch and stores empty
                        // strings.
                        mPublicKey = resObj.optString("public_key");
                        mPrivateKey = resObj.optString("private_key");
                        mPlayerName = resObj.optString("name");

                        String newRealm = resObj.optString("realm");
                        // A mismatched realm is only logged; the response is still accepted and
                        // the stored realm remains this instance's realm.
                        if (!mRealm.equals(newRealm)) {
                            Log.e(TAG, "Realm is different [" + mRealm + "] != [" + newRealm + "]");
                        }
                        newPlayer = resObj.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resObj = null;
                    }
                }

                // Preferences are written only after a fully parsed response; the Facebook user ID
                // saved here is what the next call compares against in its shortcut.
                if (resObj != null) {
                    setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
                    setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey);
                    setPrefString("SSAPI_REALM", mRealm);
                    setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
                    setPrefString("SSAPI_FACEBOOK_USERID", facebookUserID);
                    aListener.onSSSApiPlayerRegistered(true,newPlayer);
                } else {
                    aListener.onSSSApiPlayerRegistered(false,false);
                }
            }
        });

        task.execute(mTaskExecutor);
    }

    /**
     * Get player_id with user_id from Kakao
     * @param kakaoUserID A string that represents kakao user ID.
     * @param kakaoAccessToken A string that represents kakao access token.
     * @param realm A string that is sent as client_id.
     * @param sdkVersion Version of the SDK used.
     * @param aListener The listener that is notified when a playerRegister task is completed.
     */
    public void playerRegisterToKakao(final String kakaoUserID, final String kakaoAccessToken, final String realm, final String sdkVersion, final OnSSSApiPlayerRegisterListener aListener){
        // Same cached-login rule as the Facebook variant, but the stored Kakao user ID is the one
        // compared with the argument.
        String anPublicKey = getPrefString("SSAPI_PUBLIC_KEY", null);
        String anPrivateKey = getPrefString("SSAPI_PRIVATE_KEY", null);
        String userID = getPrefString("SSAPI_KAKAO_USERID",null);

        if (anPublicKey != null && anPrivateKey != null && userID != null && userID.equals(kakaoUserID)) {
            mPublicKey = anPublicKey;
            mPrivateKey = anPrivateKey;
            mPlayerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);
            SSLog.d(TAG, "Already registered. Call listener with local data, user_id=" + mPlayerName);
            aListener.onSSSApiPlayerRegistered(true, false);
            return;
        }

        // A device ID is created and persisted if missing, but it is not included in this request.
        String deviceID = getPrefString("SSAPI_DEVICE_ID", null);
        if (deviceID == null) {
            deviceID = SSUDID.getSSUDID(gContext);
            setPrefString("SSAPI_DEVICE_ID", deviceID);
        }
        final String url = String.format("%s/connect/kakao/register/", mUrl);

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("realm", mRealm);
        builder.add("user_id",kakaoUserID);
        builder.add("access_token", kakaoAccessToken);
        builder.add("client_id", realm);
        // sdkVersion is passed through unchanged as the "sdkver" field.
        builder.add("sdkver", sdkVersion);
        SSSApiHttpRequestTask task = SSServiceApi.createHttpRequestTask(gContext, url, builder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String body) {
                JSONObject resObj = null;
                boolean newPlayer = false;

                if (success && body != null) {
                    try {
                        resObj = new JSONObject(body);
                        mPublicKey = resObj.optString("public_key");
                        mPrivateKey = resObj.optString("private_key");
                        mPlayerName = resObj.optString("name");

                        String newRealm = resObj.optString("realm");
                        if (!mRealm.equals(newRealm)) {
                            Log.e(TAG, "Realm is different [" + mRealm + "] != [" + newRealm + "]");
                        }
                        newPlayer = resObj.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resObj = null;
                    }
                }

                if (resObj != null) {
                    setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
                    setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey);
                    setPrefString("SSAPI_REALM", mRealm);
                    setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
                    // Storing the Kakao user ID is what lets the next call with the same ID skip
                    // the network.
                    setPrefString("SSAPI_KAKAO_USERID", kakaoUserID);
                    aListener.onSSSApiPlayerRegistered(true,newPlayer);
                } else {
                    aListener.onSSSApiPlayerRegistered(false,false);
                }
            }
        });

        task.execute(mTaskExecutor);


    }

    /**
     * Xiaomi registration sends the user UID, session string and app ID instead of a user ID and
     * access token; its shortcut also depends on the shared static session ID.
     */
    public synchronized void playerRegisterToXiaomi(final String xiaomiAppID,final String xiaomiUID,final String sessionID,final OnSSSApiPlayerRegisterListener aListener){
        if (TextUtils.isEmpty(mRealm)) {
            throw new IllegalStateException("Realm is empty");
        }

        String anPublicKey = getPrefString("SSAPI_PUBLIC_KEY", null);
        String anPrivateKey = getPrefString("SSAPI_PRIVATE_KEY", null);

        // The shortcut needs stored keys, a non-empty session ID held in memory and a stored UID
        // equal to xiaomiUID. gXiaomiSessionID is not read back from preferences, so the first
        // call in a new process always goes to the network.
        if (anPublicKey != null && anPrivateKey != null &&! TextUtils.isEmpty(gXiaomiSessionID)
                && xiaomiUID.equals(getPrefString("SSAPI_XIAOMI_USERUID", null))) {
            mPublicKey = anPublicKey;
            mPrivateKey = anPrivateKey;
            mPlayerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);
            SSLog.d(TAG, "Already registered. Call listener with local data, user_id=" + mPlayerName);
            aListener.onSSSApiPlayerRegistered(true, false);
            return;
        }

        String deviceID = getPrefString("SSAPI_DEVICE_ID", null);
        if (deviceID == null) {
            deviceID = SSUDID.getSSUDID(gContext);
            setPrefString("SSAPI_DEVICE_ID", deviceID);
        }
        SSLog.d(TAG, String.format("device id = %s", deviceID));

        final String url = String.format("%s/connect/xiaomi/register/", mUrl);


        FormBody.Builder builder = new FormBody.Builder();
        builder.add("realm", mRealm);
        builder.add("user_uid", xiaomiUID);
        builder.add("session_string", sessionID);
        builder.add("app_id", xiaomiAppID);

        SSSApiHttpRequestTask task = SSServiceApi.createHttpRequestTask(gContext, url, builder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String body) {
                JSONObject resObj = null;
                boolean newPlayer = false;

                if (success && body != null) {
                    try {
                        resObj = new JSONObject(body);
                        mPublicKey = resObj.optString("public_key");
                        mPrivateKey = resObj.optString("private_key");
                        mPlayerName = resObj.optString("name");

                        String newRealm = resObj.optString("realm");
                        if (!mRealm.equals(newRealm)) {
                            Log.e(TAG, "Realm is different [" + mRealm + "] != [" + newRealm + "]");
                        }
                        newPlayer = resObj.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resObj = null;
                    }
                }

                if (resObj != null) {
                    setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
                    setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey);
                    setPrefString("SSAPI_REALM", mRealm);
                    setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
                    // Besides the common entries, the UID, app ID and session string are saved,
                    // and the session ID is also kept in the static field the shortcut checks.
                    setPrefString("SSAPI_XIAOMI_USERUID", xiaomiUID);
                    setPrefString("SSAPI_XIAOMI_APPID",xiaomiAppID);
                    setPrefString("SSAPI_XIAOMI_SESSIONID",sessionID);
                    gXiaomiSessionID = sessionID;
                    aListener.onSSSApiPlayerRegistered(true,newPlayer);
                } else {
                    aListener.onSSSApiPlayerRegistered(false,false);
                }

            }
        });

        task.execute(mTaskExecutor);

    }

    // ----------------------------------------------------
    // Preferences
    // ----------------------------------------------------

    private SharedPreferences getPreferenceByRealm() {
        // Every preference access goes through here; an empty realm is treated as a programming
        // error and throws, so no preferences file is opened for an empty name.
        if (TextUtils.isEmpty(mRealm)) {
            throw new IllegalStateException("Developer bug");
        }
        // Realm "mygame", for instance, uses the file "SSApiPlayerPref_mygame", so keys, device ID
        // and social IDs are kept separately for each realm.
        String pref = "SSApiPlayerPref_" + mRealm;
        return gContext.getSharedPreferences(pref, Context.MODE_PRIVATE);
    }

    /**
     * Returns defValue when the key is absent, e.g. null for a realm that has never registered.
     */
    private String getPrefString(String aKey, String defValue) {
        SharedPreferences pref = getPreferenceByRealm();
        if (pref == null) {
            return defValue;
        }
        return pref.getString(aKey, defValue);
    }

    /**
     * Does nothing before initialize has run, when no preferences object is returned, or when the
     * key is absent, so clearing a missing key writes nothing.
     */
    private void clearPref(String aKey) {
        if (gContext == null) {
            return;
        }
        SharedPreferences pref = getPreferenceByRealm();
        if (pref == null) {
            return;
        } else if (!pref.contains(aKey)) {
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
            editor.remove(aKey);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after this sees the removal.
            editor.apply();
        }
    }

    /**
     * Skipped before initialize has run; writing a null value removes the key, which is how
     * playerUnRegister clears its entries.
     */
    private void setPrefString(String aKey, String value) {
        if (gContext == null) {
            return;
        }
        SharedPreferences pref = getPreferenceByRealm();
        if (pref == null) {
            return;
        }

        SharedPreferences.Editor e = pref.edit();
        if (e != null) {
            e.putString(aKey, value);
            e.apply();
        }
    }

    /**
     * Get player_id by device_id.
     * @param aListener The listener that is notified when a playerRegister task is completed.
     */
    public void playerRegister(final OnSSSApiPlayerRegisterListener aListener) {

        // Device-based registration: any stored key pair counts as registered, whichever method
        // stored it, so after a social registration or login this returns (true, false) without a
        // request.
        String anPublicKey = getPrefString("SSAPI_PUBLIC_KEY", null);
        String anPrivateKey = getPrefString("SSAPI_PRIVATE_KEY", null);

        if (anPublicKey != null && anPrivateKey != null) {
            mPublicKey = anPublicKey;
            mPrivateKey = anPrivateKey;
            mPlayerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);
            SSLog.d(TAG, "Already registered. Call listener with local data, user_id=" + mPlayerName);
            aListener.onSSSApiPlayerRegistered(true, false);
            return;
        }

        String deviceID = getPrefString("SSAPI_DEVICE_ID", null);
        if (deviceID == null) {
            deviceID = SSUDID.getSSUDID(gContext);
            setPrefString("SSAPI_DEVICE_ID", deviceID);
        }

        // The device ID and the realm are the only values this request sends.
        final String url = String.format("%s/register/", mUrl);

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("realm", mRealm);
        builder.add("device_id", deviceID);

        SSSApiHttpRequestTask task =
                SSServiceApi.createHttpRequestTask(gContext, url, builder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String body) {
                JSONObject resObj = null;
                boolean newPlayer = false;

                if (success && body != null) {
                    try {
                        resObj = new JSONObject(body);
                        mPublicKey = resObj.optString("public_key");
                        mPrivateKey = resObj.optString("private_key");
                        mPlayerName = resObj.optString("name");

                        String newRealm = resObj.optString("realm");
                        if (!mRealm.equals(newRealm)) {
                            Log.e(TAG, "Realm is different [" + mRealm + "] != [" + newRealm + "]");
                        }
                        newPlayer = resObj.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resObj = null;
                    }
                }

                // Same storage step as the social variants, except that no social user ID is
                // saved.
                if (resObj != null) {

                    setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
                    setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey);
                    setPrefString("SSAPI_REALM", mRealm);
                    setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
                    aListener.onSSSApiPlayerRegistered(true,newPlayer);
                } else {
                    aListener.onSSSApiPlayerRegistered(false,false);
                }
            }
        });

        task.execute(mTaskExecutor);
    }


    /**
     * Sends the private key from getPrivateKey together with the device ID; a device ID is created
     * and saved first if none is stored.
     */
    public void playerUnRegister(final OnSSSApiPlayerUnRegisterListener aListener) {

        final String url = String.format("%s/unregister/", mUrl);

        String deviceID = getPrefString("SSAPI_DEVICE_ID", null);
        if (deviceID == null) {
            deviceID = SSUDID.getSSUDID(gContext);
            setPrefString("SSAPI_DEVICE_ID", deviceID);
        }

        FormBody.Builder builder = new FormBody.Builder();
        // A registration or login must have stored a private key before this call: getPrivateKey
        // otherwise returns null, and the form builder does not accept a null value.
        builder.add("private_key", getPrivateKey());
        builder.add("device_id", deviceID);

        SSSApiHttpRequestTask task =
                SSServiceApi.createHttpRequestTask(gContext, url, builder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String body) {
                // Only the transport flag is checked and the body is not inspected; the keys,
                // realm and name are removed by writing null, while the social user IDs and the
                // device ID remain.
                if (success) {
                    setPrefString("SSAPI_PUBLIC_KEY", null);
                    setPrefString("SSAPI_PRIVATE_KEY", null);
                    setPrefString("SSAPI_REALM", null);
                    setPrefString("SSAPI_PLAYER_INFO_NAME", null);
                    mPublicKey = null;
                    mPrivateKey = null;
                    mPlayerName = null;

                    aListener.onSSSApiPlayerUnRegistered(true);
                } else {
                    aListener.onSSSApiPlayerUnRegistered(false);
                }
            }
        });

        task.execute(mTaskExecutor);
    }

    /**
     * Posts the key to clear together with the private key; the optional tag is sent only when it
     * holds non-blank text.
     */
    public void playerClearMeta(final String key, final String fTag, final OnSSSApiPlayerClearMetaListener listener) {

        final String url = String.format("%s/clear_meta/", mUrl);

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("private_key", getPrivateKey());
        builder.add("key", key);
        // A blank tag such as "  " is left out of the request, but the original string is still
        // echoed back to the listener.
        if (fTag != null && fTag.trim().length() > 0)
            builder.add("_tag", fTag);


        SSSApiHttpRequestTask task =
                SSServiceApi.createHttpRequestTask(gContext, url, builder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
                    @Override
                    public void handleResponse(boolean success, String body) {
                        // Success needs only a delivered, non-null body; its content is not
                        // parsed.
                        if (success && body != null) {
                            listener.onSSSApiPlayerClearMeta(true,fTag);
                        } else {
                            listener.onSSSApiPlayerClearMeta(false,fTag);
                        }
                    }
                });

        task.execute(mTaskExecutor);
    }

    /**
     * Reads a metadata value with the public key; both values go into the query string as given
     * and no form body is sent.
     */
    public void playerGetMeta(final String key, final OnSSSApiPlayerGetMetaListener listener) {

        // Public key "abc" and key "score", for instance, give the base followed by
        // "/get_meta?public_key=abc&key=score".
        final String url = String.format("%s/get_meta?public_key=%s&key=%s", mUrl, getPublicKey(), key);

        SSSApiHttpRequestTask task =
                SSServiceApi.createHttpRequestTask(gContext, url, null, new SSSApiHttpRequestTask.ResponseHandler() {
                    @Override
                    public void handleResponse(boolean success, String body) {
                        if (success && body != null) {
                            try {
                                // Any parse failure is logged and falls through to the failure
                                // callback with a null value.
                                JSONVar jVar = JSONVar.parse(body);
                                listener.onSSSApiPlayerGetMeta(true,jVar);
                                return;
                            } catch (Exception e) {
                                SSLog.e(TAG, "", e);
                            }
                        }
                        listener.onSSSApiPlayerGetMeta(false,null);
                    }
                });

        task.execute(mTaskExecutor);
    }

    /**
     * Looks up metadata by Kakao user ID; none of this instance's keys are sent, only the key,
     * user ID, client ID and optional tag.
     */
    public void playerGetMetaByKakaoId(String userID,String realm,String key,String fTag,final OnSSSApiPlayerGetMetaByConnectIdListener listener){
        final String url = String.format("%s/connect/kakao/meta/",mUrl);

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("key",key);
        builder.add("user_id",userID);
        builder.add("client_id",realm);
        if (fTag != null && fTag.trim().length() > 0)
            builder.add("_tag",fTag);


        SSSApiHttpRequestTask task =
                SSServiceApi.createHttpRequestTask(gContext, url, builder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
                    @Override
                    public void handleResponse(boolean success, String body) {
                        JSONObject obj = null;
                        if (success && body != null) {
                            try {
                                // The body is parsed twice: once as a plain JSON object to read
                                // "_tag", and once as the value handed to the listener.
                                obj = new JSONObject(body);
                                String newTag = obj.optString("_tag","");
                                JSONVar jVar = JSONVar.parse(body);
                                listener.onSSSApiPlayerGetMetaByConnectId(true,jVar,newTag);
                                return;
                            } catch (Exception e) {
                                SSLog.e(TAG, "", e);
                            }
                        }
                        // On failure the caller's original tag is passed back, so the caller keeps
                        // the tag it already had.
                        listener.onSSSApiPlayerGetMetaByConnectId(false,null,fTag);
                    }
                });

        task.execute(mTaskExecutor);
    }

    /**
     * Same request and response handling as the Kakao lookup, sent to the Facebook meta endpoint
     * instead.
     */
    public void playerGetMetaByFacebookId(String userID,String realm,String key,String fTag,final OnSSSApiPlayerGetMetaByConnectIdListener listener){
        final String url = String.format("%s/connect/facebook/meta/",mUrl);

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("key",key);
        builder.add("user_id",userID);
        builder.add("client_id",realm);
        if (fTag != null && fTag.trim().length() > 0)
            builder.add("_tag",fTag);


        SSSApiHttpRequestTask task =
                SSServiceApi.createHttpRequestTask(gContext, url, builder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
                    @Override
                    public void handleResponse(boolean success, String body) {
                        JSONObject obj = null;
                        if (success && body != null) {
                            try {
                                obj = new JSONObject(body);
                                String newTag = obj.optString("_tag","");
                                JSONVar jVar = JSONVar.parse(body);
                                listener.onSSSApiPlayerGetMetaByConnectId(true,jVar,newTag);
                                return;
                            } catch (Exception e) {
                                SSLog.e(TAG, "", e);
                            }
                        }
                        listener.onSSSApiPlayerGetMetaByConnectId(false,null,fTag);
                    }
                });

        task.execute(mTaskExecutor);

    }

    /**
     * Writes a metadata value and reads one object back from the response; getKeyOverride chooses
     * which response member is returned and is sent as "getkey", and operator is sent only when
     * non-blank.
     */
    public void playerSetMetaExtension(final String key, JSONVar value, final String fTag, final String getKeyOverride, final String operator,final OnSSSApiPlayerSetMetaExtensionListener listener) {

        final String url = String.format("%s/set_meta/", mUrl);

        FormBody.Builder builder = new FormBody.Builder();
        // Key "score" with no override sends getkey "score"; with override "totals" it sends
        // getkey "totals", and the handler then reads the "totals" object.
        String realKey = key;
        // Building the form can throw, for example when value is null or a form value is null; the
        // listener then gets the failure before this method returns and no request is sent.
        try {
            builder.add("value", value.getJsonString());
            builder.add("private_key", getPrivateKey());
            builder.add("key", key);
            if (fTag != null && fTag.trim().length() > 0)
                builder.add("_tag",fTag);
            if (getKeyOverride != null && getKeyOverride.trim().length() > 0)
                realKey = getKeyOverride;
            if (operator != null && operator.trim().length() > 0)
                builder.add("operator",operator);
            builder.add("getkey",realKey);
        } catch (Exception e) {
            listener.onSSSApiPlayerSetMetaExtension(false,null,fTag);
            return;
        }
        final String fRealGetKey = realKey;

        SSSApiHttpRequestTask task =
                SSServiceApi.createHttpRequestTask(gContext, url, builder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
                    @Override
                    public void handleResponse(boolean success, String body) {
                        // Success requires a delivered body and a "success" member that is true; a
                        // missing or non-object getkey member makes getJSONObject throw, which is
                        // logged and reported as a failure.
                        if (success && body != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                boolean suc = jsonObject.optBoolean("success", false);
                                if (suc == true) {
                                    String newTag = jsonObject.optString("_tag","");
                                    JSONVar jVar = JSONVar.valueOf(jsonObject.getJSONObject(fRealGetKey));
                                    listener.onSSSApiPlayerSetMetaExtension(true,jVar,newTag);
                                    return;
                                }
                            } catch (Exception e) {
                                SSLog.e(TAG, "", e);
                            }
                        }
                        listener.onSSSApiPlayerSetMetaExtension(false,null,fTag);
                    }
                });

        task.execute(mTaskExecutor);
    }

    /**
     * Simpler write that sends only the value, private key and key, with no tag, operator or
     * getkey; the result is taken from the response's "success" flag alone.
     */
    public void playerSetMeta(final String key, JSONVar value, final OnSSSApiPlayerSetMetaListener listener) {

        final String url = String.format("%s/set_meta/", mUrl);

        FormBody.Builder builder = new FormBody.Builder();
        try {
            builder.add("value", value.getJsonString());
            builder.add("private_key", getPrivateKey());
            builder.add("key", key);
        } catch (Exception e) {
            listener.onSSSApiPlayerSetMeta(false);
            return;
        }

        SSSApiHttpRequestTask task =
                SSServiceApi.createHttpRequestTask(gContext, url, builder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
                    @Override
                    public void handleResponse(boolean success, String body) {
                        // Parse errors are swallowed without logging and reported as a failure,
                        // like any other problem.
                        try {
                            if (success && body != null) {
                                JSONObject jsonObject = new JSONObject(body);
                                boolean suc = jsonObject.optBoolean("success", false);
                                if (suc == true) {
                                    listener.onSSSApiPlayerSetMeta(true);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                        }
                        listener.onSSSApiPlayerSetMeta(false);
                    }
                });

        task.execute(mTaskExecutor);
    }

    /**
     * Email and password login sent with this device's ID; a response whose "success" is true
     * replaces the in-memory and stored keys and name, overwriting whatever an earlier
     * registration left.
     */
    public void playerLogin(final String email, final String password, final OnSSSApiPlayerLoginListener listener){

        final String url = String.format("%s/login/", mUrl);

        String deviceID = getPrefString("SSAPI_DEVICE_ID", null);
        if (deviceID == null) {
            deviceID = SSUDID.getSSUDID(gContext);
            setPrefString("SSAPI_DEVICE_ID", deviceID);
        }

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("realm", mRealm);
        builder.add("email", email);
        builder.add("password", password);
        builder.add("device_id", deviceID);

        SSSApiHttpRequestTask task =
                SSServiceApi.createHttpRequestTask(gContext, url, builder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
                    @Override
                    public void handleResponse(boolean success, String body) {
                        if (success && body != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                boolean suc = jsonObject.optBoolean("success", false);
                                if (suc == true) {
                                    mPublicKey = jsonObject.optString("public_key");
                                    mPrivateKey = jsonObject.optString("private_key");

                                    String newRealm = jsonObject.optString("realm");
                                    if (!mRealm.equals(newRealm)) {
                                        Log.e(TAG, "Realm is different [" + mRealm + "] != [" + newRealm + "]");
                                    }
                                    mPlayerName = jsonObject.optString("name");

                                    setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
                                    setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey);
                                    setPrefString("SSAPI_REALM", mRealm);
                                    setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
                                    listener.onSSSApiPlayerLoggedin(true);
                                    return;
                                } else {
                                    // A rejected login logs the server's message and then falls
                                    // through to the single failure callback.
                                    String message = jsonObject.optString("message");
                                    SSLog.e("SSAPI", message);
                                }
                            } catch (Exception e) {
                            }
                        }
                        listener.onSSSApiPlayerLoggedin(false);

                    }
                });
        task.execute(mTaskExecutor);
    }


    /**
     * Reports a Kakao payment with the given price, currency, country and platform strings; none
     * of this instance's keys are sent, and success requires the response's "success" flag to be
     * true.
     */
    public void connectKakaoSendPayment(String userID, String realm, String platform, String os, String kakaoPrice, String kakaoCurrency
            , String countryCode, final OnSSSApiConnectKakaoSendPaymentListener aListener){

        final String url = String.format("%s/connect/kakao/payment/", mUrl);

        FormBody.Builder builder = new FormBody.Builder();

        builder.add("user_id",userID);
        builder.add("client_id",realm);
        builder.add("platform",platform);
        builder.add("os",os);
        builder.add("price",kakaoPrice);
        builder.add("currency",kakaoCurrency);
        builder.add("country_iso",countryCode);

        SSSApiHttpRequestTask task =
                SSServiceApi.createHttpRequestTask(gContext, url, builder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
                    @Override
                    public void handleResponse(boolean success, String body) {
                        if (success && body != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                boolean suc = jsonObject.optBoolean("success", false);
                                if (suc == true) {
                                    aListener.onSSSApiConnectkakaoSendPayment(true);
                                    return;
                                }
                            } catch (Exception e) {
                            }
                        }
                        aListener.onSSSApiConnectkakaoSendPayment(false);

                    }
                });

        task.execute(mTaskExecutor);

    }



    /**
     * Fetches profile data with the public key in the query string; on success the name and email
     * fields are refreshed from it before the listener runs.
     */
    public void playerGetInfo(final OnSSSApiPlayerGetInfoListener aListener) {
        final String url = String.format("%s/get_info?public_key=%s", mUrl, getPublicKey());

        SSSApiHttpRequestTask task =
                SSServiceApi.createHttpRequestTask(gContext, url, null, new SSSApiHttpRequestTask.ResponseHandler() {
                    @Override
                    public void handleResponse(boolean success, String body) {
                        if (success && body != null) {
                            try {
                                JSONVar jVar = JSONVar.parse(body);

                                JSONObject jsonObject = jVar.getJSONObject();
                                // optString gives "" for a missing member, so an absent name or
                                // email replaces the cached value with an empty string; only the
                                // fields change, not the stored preferences.
                                mPlayerName = jsonObject.optString("name");
                                mPlayerEmail = jsonObject.optString("email");

                                aListener.onSSSApiPlayerGetInfo(true,jVar);
                                return;
                            } catch (Exception e) {
                                SSLog.e(TAG, "", e);
                            }
                        }
                        aListener.onSSSApiPlayerGetInfo(false,null);

                    }
                });

        task.execute(mTaskExecutor);
    }

    /**
     * Each null argument is left out of the form, so a call can send only the attributes it has; a
     * password change sends both password and old_password when both are given.
     */
    public void playerSetInfo(final String name, final String email, final String password, final String oldPassword, final OnSSSApiPlayerSetInfoListener aListener) {
        final String url = String.format("%s/set_info/", mUrl);

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("private_key", getPrivateKey());
        if (name != null){
            builder.add("name", name);
        }
        if (email != null) {
            builder.add("email", email);
        }
        if(password != null){
            builder.add("password",password);
        }
        if(oldPassword != null){
            builder.add("old_password",oldPassword);
        }

        SSSApiHttpRequestTask task =
                SSServiceApi.createHttpRequestTask(gContext, url, builder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
                    @Override
                    public void handleResponse(boolean success, String body) {
                        if (success && body != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                boolean suc = jsonObject.optBoolean("success", false);
                                // The in-memory name and email change only for fields that were
                                // sent and only after a confirmed success; the name stored in
                                // preferences is not rewritten.
                                if (suc == true) {
                                    if (name != null)
                                        mPlayerName = name;
                                    if (email != null)
                                        mPlayerEmail = email;

                                    aListener.onSSSApiPlayerSetInfo(true,null);
                                    return;
                                }else {
                                    // A failure with a non-null "message" passes that text on; a
                                    // failure without one, a transport failure or a parse error
                                    // ends at the generic "error" message below.
                                    if (!jsonObject.isNull("message")){
                                        aListener.onSSSApiPlayerSetInfo(false,jsonObject.getString("message"));
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        aListener.onSSSApiPlayerSetInfo(false,String.format("error"));

                    }
                });

        task.execute(mTaskExecutor);
    }

    /**
     * Affects only requests built after this call, since each method formats its URL when it is
     * called; this is also the way to switch to SSSAPI_PLAYER_TEST_URL.
     */
    public void setUrl(String aUrl) {
        mUrl = aUrl;
    }
}
