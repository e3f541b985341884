/*
 * Stand-in for Google Play's product details (the SKU details JSON Play returns),
 * part of the billing helper that can't be had here.
 */
package kr.co.sysavan.ssiap.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() { return mJson.optString("productId"); }
    public String getTitle() { return mJson.optString("title"); }
    public String getPrice() { return mJson.optString("price"); }
    public long getPriceAmountMicros() { return mJson.optLong("price_amount_micros"); }
    public String getCurrencyCode() { return mJson.optString("price_currency_code"); }
}
