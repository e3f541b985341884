package kr.co.sysavan.sscoupon;

// Asked by the page (action=check_alreadyused); true means the handler loaded the next page itself
public interface CouponCheckHandler {
	public boolean onCheckAlreadyUsed(SSCouponWebView view, String couponCode, String itemId, String yesNextUrl, String noNextUrl);
}
