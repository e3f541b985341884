/*
 * Collects coupon page parameters in a JSON object through chainable setters. The launcher carries
 * that object to SSCouponActivity as text, keeping the listener and check handler aside, and
 * setConfig restores all three there. buildQueryString encodes every parameter except the page
 * url.
 */
package kr.co.sysavan.sscoupon;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class CouponRequest {
	private JSONObject params = new JSONObject();
	CouponListener couponListener = null;
	CouponCheckHandler couponCheckHandler = null;

	public CouponRequest setBaseUrl(String url) {
		return putOption("url", url);
	}

	public CouponRequest setSite(String site) {
		return putOption("site", site);
	}

	public CouponRequest setUserId(String userId) {
		return putOption("user_id", userId);
	}

	public CouponRequest setDeviceId(String deviceId) {
		return putOption("device_id", deviceId);
	}

	/**
	 * Returns this for chaining; a null value removes the parameter, and a null key is dropped
	 * without error.
	 */
	public CouponRequest putOption(String key, String value) {
		try {
			params.put(key, value);
		} catch (JSONException e) {
		}
		return this;
	}

	public CouponRequest setListener(CouponListener listener) {
		couponListener = listener;
		return this;
	}

	// a request rebuilt from its JSON form (SSCouponActivity) gets the listener and handler the launcher kept
	public void setConfig(JSONObject config) {
		// params becomes the given object itself; the listener and handler are whatever the latest
		// launch stored.
		params = config;
		couponListener = CouponWebViewLauncher.listener;
		couponCheckHandler = CouponWebViewLauncher.checkHandler;
	}

	public Object get(String key) {
		return params.opt(key);
	}

	public JSONObject toJSON() {
		return params;
	}

	// every parameter but the page's url, URL-encoded
	public String buildQueryString(Context context) {
		// Example: url U, site "s" and user_id "u 1" give site=s&user_id=u%201, without a leading
		// '?'.
		Uri.Builder builder = new Uri.Builder();
		Iterator<String> keys = params.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (!key.equals("url"))
				builder.appendQueryParameter(key, params.optString(key));
		}
		return builder.build().getEncodedQuery();
	}
}
