/*
 * Layout that wraps a WebView with loading and load-failed overlays. start configures the WebView
 * (JavaScript, DOM storage, no cache, hidden scroll bars) and loads the first URL with history
 * cleared. PageClient callbacks then toggle the overlays: page start shows loading, page finish
 * hides it along with the fail page, and an error shows the fail page. The loading and
 * clearHistoryPending fields carry state from loadPage to those callbacks. Detaching from the
 * window hides the keyboard and destroys the WebView, after which webView is null.
 */
package kr.co.sysavan.sswebview;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.HashMap;

import kr.co.sysavan.sspatcher.SSLog;

public class SSWebViewWebView extends RelativeLayout {
    
    public static String tag = "sswebview";
    
    private WebView webView = null;
    private RelativeLayout loadingFailPage = null;
    private boolean loading = false;
    private HashMap<String, String> extraHeaders = new HashMap<String, String>();
    private boolean clearHistoryPending = false;
    private ProgressDialog progressDialog = null;
    
    public SSWebViewWebView(Context context) {
        this(context, null);
    }

    public SSWebViewWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public SSWebViewWebView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        
        // The inflated layout must provide wv_main, rl_loading_failed and rl_loading_now; all
        // later lookups go through this container.
        this.addView(View.inflate(context, R.layout.sswebview_webview, null));
        this.webView = this.findViewById(R.id.wv_main);
        this.webView.setBackgroundColor(Color.BLACK);
        
        this.loadingFailPage = this.findViewById(R.id.rl_loading_failed);
        this.setLoadingFailPageVisible(false);
    }
    
    /**
     * Returns true for null, empty or whitespace-only strings.
     */
    public static boolean isBlank(String str) {
        if (str == null || str.trim().length() == 0)
            return true;
        else
            return false;
    }
    
    /**
     * Repeated calls do nothing once webView is null; any method that uses webView afterwards gets
     * null.
     */
    public synchronized void destroyWebView() {
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled") 
    public void start(final String url) {
        
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setSupportZoom(false);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setSupportMultipleWindows(false);
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.setVerticalFadingEdgeEnabled(false);
        this.webView.setHorizontalFadingEdgeEnabled(false);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.requestFocus(View.FOCUS_DOWN);
        // Requesting focus on down and up lets input fields in the page receive the keyboard.
        // Returning false leaves normal touch handling to the WebView.
        this.webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                
                return false;
            }
        });
        this.webView.setBackgroundColor(Color.DKGRAY);
        this.webView.resumeTimers();
        
        // Passing true clears back history, so this first page becomes the root and Back in the
        // activity finishes.
        this.loadPage( url, true );
    }
    
    public void loadPage( String url, boolean clearHistory ) {
        if ( clearHistory ) {
            // Clearing before the load cannot drop the page about to load, so the flag makes
            // onPageFinished clear history again once that page has loaded.
            this.webView.clearHistory();
            this.clearHistoryPending = true;
        }
        this.loading = true;
        
        this.setLoadingNowPageVisible( this.loading );
        
        if ( !isBlank(url) && url.equals(this.webView.getUrl()) ) {
            url = this.webView.getUrl();
        }
        
        this.webView.loadUrl(url, this.extraHeaders);
    }
    
    public String getCurrentUrl() {
        return this.webView.getUrl();
    }
    
    public WebView getWebView() {
        return this.webView;
    }
    
    @Override
    protected void onDetachedFromWindow() {
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        
        this.destroyWebView();
        super.onDetachedFromWindow();
    }
    
    public void setLoadingFailPageVisible(boolean visible) {
        this.loadingFailPage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    public void setLoadingNowPageVisible(boolean visible) {
        this.findViewById(R.id.rl_loading_now).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    public class PageClient extends WebViewClient {
        
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            SSLog.d("webclient", "onPageFinished url: " + url);
            
            CookieSyncManager.getInstance().sync();
            
            // loading is true only from loadPage until the first finish or error. After an error
            // has set it false, a later finish leaves the fail page visible until a new loadPage
            // call.
            if(loading == true){
                loading = false;
                setLoadingFailPageVisible(false);
            }
            
            if (clearHistoryPending) {
                view.clearHistory();
            }
            // The flag is reset after every finish, so only the first finish after loadPage(url,
            // true) clears history.
            clearHistoryPending= false;
            
            setLoadingNowPageVisible(false);
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            SSLog.d("webclient", "onPageStarted url: " + url + " " + favicon);
            
            // The overlay shows on every navigation, including link clicks that do not go through
            // loadPage, and onPageFinished hides it again.
            setLoadingNowPageVisible(true);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            SSLog.w("webclient", "onReceivedError ercode:" + errorCode + " des:" + description + " failUrl:" + failingUrl + " weburl:" + view.getUrl());
            
            // The loading overlay stays visible here; it is hidden in onPageFinished.
            loading = false;
            setLoadingFailPageVisible(true);
        }
    }
}
