package kr.co.sysavan.sscoupon;

// Answers of the coupon page (SSCouponWebView); true from onRegister* means the listener took care of the next page
public interface CouponListener {
	public void onClose();

	public boolean onRegisterFailed(SSCouponWebView view, String url, String serverMessage);

	public boolean onRegisterSucceeded(SSCouponWebView view, CouponWebViewLauncher.CouponResult result, String url);
}
