/*
 * Shows the coupon web view on its own screen. It builds a CouponRequest from the JSON string
 * passed as the "config" intent extra, hands it to the view, and finishes when the view reports a
 * close.
 */
package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class SSCouponActivity extends Activity {
    SSCouponWebView webView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sscoupon_dlg);

        CouponRequest cr = new CouponRequest();
        // A missing or unparsable config string is caught and only logged, so configure still runs
        // with the request as it stands.
        try {
            cr.setConfig(new JSONObject(getIntent().getStringExtra("config")));
        } catch (Exception e) {
            Log.e("sscoupon", "", e);
        }

        webView = findViewById(R.id.coupon_webview);
        webView.configure(cr, new SSCouponWebView.CouponViewListener() {
            @Override
            public void onClose() {
                SSCouponActivity.this.finish();
            }

            // Back-button toggles sent by the page have no effect on this screen.
            @Override
            public void onBackButtonToggled(boolean enable) {

            }
        });
    }
}
