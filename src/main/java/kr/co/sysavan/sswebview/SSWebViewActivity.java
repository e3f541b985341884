/*
 * Activity that shows the URL from the receivedUrl intent extra in an SSWebViewWebView. Back steps
 * through web history and closes the activity only when there is nothing to go back to.
 */
package kr.co.sysavan.sswebview;

import android.app.Activity;
import android.os.Bundle;

public class SSWebViewActivity extends Activity {
    
    SSWebViewWebView webView = null;
    
    @Override
    public void onBackPressed() {
        if(webView.getWebView().canGoBack() == true){
            webView.getWebView().goBack();
        }else{
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sswebview_dlg);
        
        String receivedUrl = getIntent().getStringExtra("receivedUrl");
        
        webView = findViewById( R.id.webview_webview );
        webView.start(receivedUrl);
    }

}
