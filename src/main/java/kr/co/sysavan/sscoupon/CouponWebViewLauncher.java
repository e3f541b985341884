/*
 * Starts the coupon page activity with the request's parameters as JSON text and keeps the
 * request's listener and check handler in static fields for the rebuilt request to pick up. It
 * also keeps an in-memory list of registered coupons that hasCoupon searches.
 */
package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class CouponWebViewLauncher {
	public static boolean debug = false;

	static CouponListener listener = null;
	static CouponCheckHandler checkHandler = null;

	// coupons registered while the game runs (action=check_alreadyused)
	private static final List<CouponResult> coupons = new ArrayList<CouponResult>();

	public static class CouponResult {
		public String couponCode;
		public String itemId;
		public long time;

		public CouponResult(String couponCode, String itemId, long time) {
			this.couponCode = couponCode;
			this.itemId = itemId;
			this.time = time;
		}
	}

	/**
	 * Each launch overwrites the kept listener and handler, with null too when the request set
	 * none.
	 */
	public static void launch(Activity activity, CouponRequest request) {
		listener = request.couponListener;
		checkHandler = request.couponCheckHandler;

		Intent intent = new Intent(activity, SSCouponActivity.class);
		intent.putExtra("config", request.toJSON().toString());
		activity.startActivity(intent);
	}

	/**
	 * Synchronized with hasCoupon on the class; duplicates are kept, and the list lasts only as
	 * long as the process.
	 */
	public static synchronized void addCoupon(CouponResult result) {
		coupons.add(result);
	}

	/**
	 * Linear scan by exact, case-sensitive code; itemId and time are not compared.
	 */
	public static synchronized boolean hasCoupon(String couponCode) {
		for (CouponResult coupon : coupons) {
			if (coupon.couponCode.equals(couponCode))
				return true;
		}
		return false;
	}
}
