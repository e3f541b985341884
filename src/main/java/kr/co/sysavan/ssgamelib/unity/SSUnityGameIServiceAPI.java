/*
 * Bridges SSGameIServiceAPI and a Unity listener in both directions. Static wrapper methods
 * forward requests unchanged to SSGameIServiceAPI. The handler registered on the first
 * sharedInstance call turns each asynchronous result into a string and sends it through the
 * callback handler under a fixed method name. Most results are JSON objects with short keys such
 * as isSucc, isNew, meta and tag; the set-meta and Kakao payment results are the plain strings
 * "True" or "False". These callbacks use mUnityCBHandler without checking it, so setUnityCBHandler
 * must be called before any request whose result can arrive.
 */
package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGameIServiceAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class SSUnityGameIServiceAPI {
	private static SSUnityGameIServiceAPI mInst;
	/**
	 * Creates the instance on first use and registers the result handler once; later calls return
	 * the same object.
	 */
	public static SSUnityGameIServiceAPI sharedInstance() {
		if (mInst == null) {
			mInst = new SSUnityGameIServiceAPI();
			mInst.initHandler();
		}
		return mInst;
	}
	
	void initHandler() {
		SSGameIServiceAPI.setUnityHandler(new SSGameIServiceAPI.SSGameIServiceAPIUnityHandler() {
			@Override
			public void onPlayerRegisterToRealm(boolean isSucceeded, boolean isRealmNew) {
				// Here and in the callbacks below, result stays null if a JSON put throws, and
				// that null is what gets passed to CallFunc.
				String result = null;
				try {
					JSONObject json = new JSONObject();
					// isRealmNew is reported as isNew, and the Kakao and Facebook registration
					// callbacks use the same two keys, so all three registration results share one
					// shape.
					json.put("isSucc", isSucceeded);
					json.put("isNew", isRealmNew);
					result = json.toString();
				} catch (JSONException e) {}
				mUnityCBHandler.CallFunc(mUnityListener, "OnPlayerRegisterToRealm", result);
			}
			@Override
			public void onPlayerGetMetaByKey(boolean isSucceeded, String meta) {
				String result = null;
				try {
					JSONObject json = new JSONObject();
					json.put("isSucc", isSucceeded);
					json.put("meta", meta);
					result = json.toString();
				} catch (JSONException e) {}
				mUnityCBHandler.CallFunc(mUnityListener, "OnPlayerGetMetaByKey", result);
			}			
			@Override
			public void onPlayerSetMetaByKey(boolean isSucceeded) {				
				// The listener receives the literal string True or False rather than a JSON
				// object.
				mUnityCBHandler.CallFunc(mUnityListener, "OnPlayerSetMetaByKey", isSucceeded ? "True" : "False");
			}
			@Override
			public void onPlayerSetMetaExtensionByKey(boolean isSucceeded, String message, String responseBody) {
				String result = null;
				try {
					JSONObject json = new JSONObject();
					json.put("isSucc", isSucceeded);
					// The message goes under meta and the response body under tag, which keeps the
					// keys the same as in the other meta results.
					json.put("meta", message);
					json.put("tag", responseBody);
					result = json.toString();
				} catch (JSONException e) {}
				mUnityCBHandler.CallFunc(mUnityListener, "OnPlayerSetMetaExtensionByKey", result);
			}
			@Override
			public void onPlayerClearMetaByKey(boolean isSucceeded, String responseBody) {
				String result = null;
				try {
					JSONObject json = new JSONObject();
					json.put("isSucc", isSucceeded);
					json.put("tag", responseBody);
					result = json.toString();
				} catch (JSONException e) {}
				mUnityCBHandler.CallFunc(mUnityListener, "OnPlayerClearMetaByKey", result);
			}
			@Override
			public void onCounter(boolean isSucceeded, String responseBodyStr, int responseCode) {
				String result = null;
				try {
					JSONObject json = new JSONObject();
					json.put("isSucc", isSucceeded);
					json.put("tag", responseBodyStr);
					// The numeric response code is passed through as-is alongside the body,
					// whatever the success flag.
					json.put("code", responseCode);
					result = json.toString();
				} catch (JSONException e) {}
				mUnityCBHandler.CallFunc(mUnityListener, "OnCounter", result);
			}
			@Override
			public void onPlayerRegisterToKakao(boolean isSucceeded, boolean isRealmNew) {
				String result = null;
				try {
					JSONObject json = new JSONObject();
					json.put("isSucc", isSucceeded);
					json.put("isNew", isRealmNew);
					result = json.toString();
				} catch (JSONException e) {}
				mUnityCBHandler.CallFunc(mUnityListener, "OnPlayerRegisterToKakao", result);
			}
			@Override
			public void onPlayerGetMetaByKakaoId(boolean isSucceeded, String meta, String responseBodyStr) {
				String result = null;
				try {
					JSONObject json = new JSONObject();
					json.put("isSucc", isSucceeded);
					json.put("meta", meta);
					json.put("tag", responseBodyStr);
					result = json.toString();
				} catch (JSONException e) {}
				mUnityCBHandler.CallFunc(mUnityListener, "OnPlayerGetMetaByKakaoId", result);
			}
			@Override
			public void onSendPaymentToKakao(boolean isSucceeded) {
				mUnityCBHandler.CallFunc(mUnityListener, "OnSendPaymentToKakao", isSucceeded ? "True" : "False");
			}
			@Override
			public void onPlayerRegisterToFacebook(boolean isSucceeded, boolean isRealmNew) {
				String result = null;
				try {
					JSONObject json = new JSONObject();
					json.put("isSucc", isSucceeded);
					json.put("isNew", isRealmNew);
					result = json.toString();
				} catch (JSONException e) {}
				mUnityCBHandler.CallFunc(mUnityListener, "OnPlayerRegisterToFacebook", result);
			}
			@Override
			public void onPlayerGetMetaByFacebookId(boolean isSucceeded, String meta, String responseBodyStr) {
				String result = null;
				try {
					JSONObject json = new JSONObject();
					json.put("isSucc", isSucceeded);
					json.put("meta", meta);
					json.put("tag", responseBodyStr);
					result = json.toString();
				} catch (JSONException e) {}
				mUnityCBHandler.CallFunc(mUnityListener, "OnPlayerGetMetaByFacebookId", result);
			}
			@Override
			public void onEventList(boolean isSucceeded, String meta) {
				String result = null;
				try {
					JSONObject json = new JSONObject();
					json.put("isSucc", isSucceeded);
					json.put("meta", meta);
					result = json.toString();
				} catch (JSONException e) {}
				mUnityCBHandler.CallFunc(mUnityListener, "OnEventList", result);
			}
			@Override
			public void onEventApply(boolean isSucceeded, int eventId, int count) {
				String result = null;
				try {
					JSONObject json = new JSONObject();
					json.put("isSucc", isSucceeded);
					// eventId and count are ints, so they appear as JSON numbers rather than
					// strings.
					json.put("eventId", eventId);
					json.put("count", count);
					result = json.toString();
				} catch (JSONException e) {}
				mUnityCBHandler.CallFunc(mUnityListener, "OnEventApply", result);
			}
		});
	}
	
	/**
	 * This name is the first argument of every CallFunc and stays null until setUnityListener is
	 * called.
	 */
	private String mUnityListener = null;
	private SSUnityCBHandler mUnityCBHandler = null;
	
	public void setUnityCBHandler(SSUnityCBHandler handler) {
		mUnityCBHandler = handler;
	}
	
	public void setUnityListener(String listenerNodeName) {
		mUnityListener = listenerNodeName;
	}
	
	// Wrapping
	
	public static void setPlayer(String playerId, String playerName, String hash, String saveLocation) {
		// These wrappers are static, so callers can use them without sharedInstance. Their results
		// come back only through the handler that sharedInstance registers.
		SSGameIServiceAPI.setPlayer(playerId, playerName, hash, saveLocation);
	}
	
	public static void playerRegisterToRealm(String token) {
		SSGameIServiceAPI.playerRegisterToRealm(token);
	}
	
	public static void playerRegisterToFacebook(String token, String productId, String type, String desc) {
		SSGameIServiceAPI.playerRegisterToFacebook(token, productId, type, desc);
	}
	
	public static void playerRegisterToKakao(String code, String productId, String type, String title, String desc) {
		SSGameIServiceAPI.playerRegisterToKakao(code, productId, type, title, desc);
	}
		
	public static void playerGetMetaByKey(String metaKey) {
		SSGameIServiceAPI.playerGetMetaByKey(metaKey);
	}
	
	public static void playerGetMetaByFacebookId(String token, String productId, String type, String email) {
		SSGameIServiceAPI.playerGetMetaByFacebookId(token, productId, type, email);
	}
	
	public static void playerGetMetaByKakaoId(String customToken, String productId, String type, String email) {
		SSGameIServiceAPI.playerGetMetaByKakaoId(customToken, productId, type, email);
	}
	
	public static void playerSetMetaByKey(String key, String meta) {
		SSGameIServiceAPI.playerSetMetaByKey(key, meta);
	}

	/**
	 * This five-argument overload forwards to playerSetMetaExtensionByKey, so its result arrives
	 * as OnPlayerSetMetaExtensionByKey and not as OnPlayerSetMetaByKey.
	 */
	public static void playerSetMetaByKey(String key, String value, String method, String uri, String param) {
		SSGameIServiceAPI.playerSetMetaExtensionByKey(key, value, method, uri, param);
	}
	
	public static void playerClearMetaByKey(String key, String method) {
		SSGameIServiceAPI.playerClearMetaByKey(key, method);
	}
	
	/**
	 * This call is synchronous: the value is returned directly and does not go through the
	 * listener.
	 */
	public static String playerGetLocalMetaByKey(String key) {
		return SSGameIServiceAPI.playerGetLocalMetaByKey(key);
	}
	
	public static void clearLocalMeta() {
		SSGameIServiceAPI.clearLocalMeta();
	}
	
	public static void playerLogout() {
		SSGameIServiceAPI.playerLogout();
	}
	
	public static String getPlayerName() {
		return SSGameIServiceAPI.getPlayerName();
	}
	
	public static boolean isLoggedIn() {
		return SSGameIServiceAPI.isLoggedIn();
	}
	
	/**
	 * The result arrives through OnEventApply and carries the eventId and count.
	 */
	public static void eventApply(int onetimeCodeType) {
		SSGameIServiceAPI.eventApply(onetimeCodeType);
	}
	
	public static void counter(String category, boolean isShow) {
		SSGameIServiceAPI.counter(category, isShow);
	}
	
	/**
	 * The result arrives through OnEventList, with the list under meta.
	 */
	public static void eventList(boolean showMessage) {
		SSGameIServiceAPI.eventList(showMessage);
	}
	
	/**
	 * This seven-argument eventList overload forwards to sendPaymentToKakao, so its result arrives
	 * as OnSendPaymentToKakao and not as OnEventList.
	 */
	public static void eventList(String category, String item, String amountStr, String currencyCode, String keyID, String orderID, String paymentSeq) {
		SSGameIServiceAPI.sendPaymentToKakao(category, item, amountStr, currencyCode, keyID, orderID, paymentSeq);
	}
}
