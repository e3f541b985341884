/*
 * Stand-in for a Google Play in-app purchase (the purchase JSON Play returns and its signature),
 * part of the billing helper that can't be had here.
 */
package kr.co.sysavan.ssiap.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mJson.optString("orderId"); }
    public String getPackageName() { return mJson.optString("packageName"); }
    public String getSku() { return mJson.optString("productId"); }
    public long getPurchaseTime() { return mJson.optLong("purchaseTime"); }
    public int getPurchaseState() { return mJson.optInt("purchaseState"); }
    public String getDeveloperPayload() { return mJson.optString("developerPayload"); }
    public String getToken() { return mJson.optString("token", mJson.optString("purchaseToken")); }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
