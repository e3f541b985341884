/*
 * Relays SSGameCoupon page events to a Unity listener through a stored callback handler. It uses
 * one lazily created instance whose handler is registered with SSGameCoupon on first access. Close
 * events carry an empty payload, while coupon registration results are packed into JSON before
 * forwarding. The show methods pass straight through to SSGameCoupon.
 */
package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGameCoupon;

import org.json.JSONException;
import org.json.JSONObject;

public class SSUnityGameCoupon {
    private static 	SSUnityGameCoupon    mInst = null;
    private             String              mUnityListener = null;
    private             SSUnityCBHandler    mUnityCBHandler = null;
    
    
    public static SSUnityGameCoupon sharedInstance() {
        if (mInst == null) {
            mInst = new SSUnityGameCoupon();
            mInst.initHandler();
        }
        return mInst;
    }
    
    
    void initHandler() {
        SSGameCoupon.setUnityHandler ( new SSGameCoupon.SSGameCouponUnityHandler() {
            @Override
            public void onClosed() {
            	if(mUnityCBHandler != null){
            		mUnityCBHandler.CallFunc(mUnityListener, "OnCouponClosed", "");
            	}
            }

			@Override
			public void onCouponRegister(boolean isSucc, String couponCode) {
				// Registration results are discarded while no callback handler is set.
				if(mUnityCBHandler != null){
					JSONObject jsonObj = new JSONObject();
					// A JSONException skips the callback and has no other effect.
					try {
						jsonObj.put("isSucc", isSucc);
						// The coupon code goes under the key itemId, so a successful code ABC
						// arrives with isSucc true and itemId ABC.
						jsonObj.put("itemId", couponCode);
						mUnityCBHandler.CallFunc(mUnityListener, "onCouponUsed", jsonObj.toString());
					} catch (JSONException e) {
					}
				}
			}
        } );
    }
    

    public void setUnityCBHandler(SSUnityCBHandler handler) {
        mUnityCBHandler = handler;
    }

    public void setUnityListener(String unityListener) {
        mUnityListener = unityListener;
    }
    
    public void showCouponPage(String storeVersion, String timeZone) {
        SSGameCoupon.showRegisterPageWithTimeZone(storeVersion, timeZone);
    }
    
    /**
     * A call with only two arguments resolves to the fixed-arity overload above, not to this one
     * with an empty array.
     */
    public void showCouponPage(String storeVersion, String timeZone, String... killerCondition) {
        SSGameCoupon.showRegisterPageWithTimeZone(storeVersion, timeZone, killerCondition);
    }

}
