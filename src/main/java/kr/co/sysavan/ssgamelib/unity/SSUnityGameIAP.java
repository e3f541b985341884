/*
 * Relays in-app purchase results from SSGameIAP to a Unity listener as JSON strings. The first
 * sharedInstance call registers one anonymous handler with SSGameIAP. That handler reads the
 * listener name and callback handler that the caller sets later. Each callback checks
 * mUnityCBHandler first, so results that arrive before setUnityCBHandler is called are dropped.
 */
package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGameIAP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSUnityGameIAP {	
	private static SSUnityGameIAP mInst;
	/**
	 * Creates the instance lazily on first use. initHandler runs only on that first creation, so
	 * the IAP handler is registered once.
	 */
	public static SSUnityGameIAP sharedInstance() {
		if (mInst == null) {
			mInst = new SSUnityGameIAP();
			mInst.initHandler();
		}
		return mInst;
	}
	
	void initHandler() {
		SSGameIAP.setUnityHandler(new SSGameIAP.SSGameIAPUnityHandler() {
			@Override
			public void onRestoreProductResult(String restoreProducts, int restorePurchaseResultType) {
				if (mUnityCBHandler != null) {
					try {
						// restoreProducts has json array
						JSONArray jsonArray = new JSONArray(restoreProducts);
						// Make json for unity client
						JSONObject json = new JSONObject();
						json.put("items", jsonArray);
						json.put("restoreType", restorePurchaseResultType);
						restoreProducts = json.toString();
					} catch (JSONException e) {
					}
					mUnityCBHandler.CallFunc(mUnityListener, "OnRestoreProductResult", restoreProducts);
				}
			}
			@Override
			public void onPurchaseProductResult(String productId, int purchaseResultType) {
				if (mUnityCBHandler != null) {
					// This fallback payload is sent if building the JSON throws.
					String result = "{\"error\":\"Data parsing error occurred\"}";
					try {
						JSONObject json = new JSONObject();
						json.put("productId", productId);
						json.put("purchaseType", purchaseResultType);
						result = json.toString();
					} catch (JSONException e) {}
					mUnityCBHandler.CallFunc(mUnityListener, "OnPurchaseProductResult", result);
				}
			}
			@Override
			public void onProductInfoResult(String productId, String title, String readablePrice, String valuePrice, String currencyCode, String countryCode) {
				if (mUnityCBHandler != null) {
					String result = "{\"error\":\"Data parsing error occurred\"}";
					try {
						JSONObject json = new JSONObject();
						json.put("productId", productId);
						json.put("title", title);
						json.put("readablePrice", readablePrice);
						json.put("valuePrice", valuePrice);
						json.put("currencyCode", currencyCode);
						json.put("countryCode", countryCode);
						result = json.toString();
					} catch (JSONException e) {}
					mUnityCBHandler.CallFunc(mUnityListener, "OnProductInfoResult", result);
				}
			}
		});
	}
	
	private String mUnityListener = null;
	private SSUnityCBHandler mUnityCBHandler = null;
	
	public void setUnityCBHandler(SSUnityCBHandler handler) {
		mUnityCBHandler = handler;
	}
	
	public void setUnityListener(String listenerNodeName) {
		mUnityListener = listenerNodeName;
	}
}
