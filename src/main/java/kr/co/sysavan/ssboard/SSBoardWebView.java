package kr.co.sysavan.ssboard;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.HashMap;

import kr.co.sysavan.sspatcher.SSLog;

public class SSBoardWebView extends RelativeLayout {
    public SSBoardWebView(Context context) {
        this(context, null);
    }

    public SSBoardWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors delegate here. The OK button notifies the board listener and then
     * the close listener, each only if set (neither is set before configure); retry calls
     * goBackPage; the failure panel starts hidden.
     */
    public SSBoardWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        View v = View.inflate(context, R.layout.ssboard_webview, null);
        addView(v);
        webView = findViewById(R.id.wv_main);
        webView.setBackgroundColor(Color.BLACK);
        loadingFailedLayout = findViewById(R.id.rl_loading_failed);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (null != boardListener)
                    boardListener.onClose();
                if (null != closeListener)
                    closeListener.onClose();
            }
        });
        findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goBackPage();
            }
        });
        setLoadingFailPageVisible(false);
    }

    public static String boardTag = "ssboard";

    /**
     * Returns true for null, "" and whitespace such as "   ".
     */
    public static boolean isBlankString(String s) {
        return s == null || s.trim().length() == 0;
    }

    public interface OnCloseListener {
        public void onClose();
    }

    private static Handler uiHandler = new Handler();
    private WebView webView = null;
    private RelativeLayout loadingFailedLayout = null;
    private boolean loadingNow = false;
    private HashMap<String, String> extraHeaders = new HashMap<String, String>();
    /**
     * Set by loadPage when asked to clear history and consumed in onPageFinished.
     * WebView.clearHistory keeps the current entry, so clearing only before the load would leave
     * the previous page behind the new one; clearing again once the new page finishes leaves that
     * page as the only entry.
     */
    private boolean clearHistoryOnLoad = false;
    private ProgressDialog progressDialog = null;
    private OnCloseListener closeListener = null;

    private BoardListener boardListener = null;

    /**
     * Safe to call twice: the second call finds the field null and does nothing.
     */
    public synchronized void destroyWebView() {
        if (null != webView) {
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Marks a load as in progress and shows the overlay before the request starts; extraHeaders is
     * sent with the request.
     */
    public void loadPage(String url, boolean clearHistory) {
        if (clearHistory) {
            webView.clearHistory();
            clearHistoryOnLoad = true;
        }
        loadingNow = true;
        setLoadingNowPageVisible(loadingNow);
        if (!isBlankString(url) && url.equals(webView.getUrl()))
            url = webView.getUrl();
        webView.loadUrl(url, extraHeaders);
    }

    public class BoardWebClient extends WebViewClient {
        /**
         * Per-client memory of the last navigation URL and its time, used for the two-second
         * repeat check in shouldOverrideUrlLoading.
         */
        private long lastLoadTime = 0;
        private String lastUrl = "";

        String getQueryParam(Uri uri, String key) {
            String v = uri.getQueryParameter(key);
            if (v == null)
                v = "";
            return v;
        }

        protected void handleBoardCommand(String url) {
            Uri uri = Uri.parse(url);
            if (BoardDebug.enabled) {
                SSLog.d("webclient", "processBoardCommand" + "  host: " + uri.getHost() + " query: " + uri.getQuery());
                Toast.makeText(getContext(), "" + uri.getQuery(), Toast.LENGTH_SHORT).show();
            }
            // Only action=close is acted on, compared case-insensitively; any other ssboard
            // command is accepted and ignored.
            if (getQueryParam(uri, "action").equalsIgnoreCase("close")) {
                if (null != boardListener)
                    boardListener.onClose();
                if (null != closeListener)
                    closeListener.onClose();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            SSLog.d("webclient", "onPageFinished url: " + url);
            // Flushes session cookies to persistent storage after each finished page.
            CookieSyncManager.getInstance().sync();

            // A successful finish of a load started by loadPage or goBackPage hides the failure
            // panel. When onReceivedError arrives first, it has already cleared loadingNow, so the
            // failure panel stays visible.
            if (loadingNow) {
                loadingNow = false;
                setLoadingFailPageVisible(false);
            }
            if (clearHistoryOnLoad)
                view.clearHistory();
            clearHistoryOnLoad = false;
            setLoadingNowPageVisible(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            SSLog.d("webclient", "onPageStarted url: " + url + " " + favicon);
            // Shows the overlay for every navigation, including ones not started through loadPage.
            setLoadingNowPageVisible(true);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            SSLog.i("webclient", "onReceivedError ercode:" + errorCode + " des:" + description + " failUrl:" + failingUrl + " weburl:" + view.getUrl());
			/*
			 * ErrorCode ERROR_AUTHENTICATION ERROR_BAD_URL ERROR_CONNECT ERROR_FAILED_SSL_HANDSHAKE ERROR_FILE ERROR_FILE_NOT_FOUND ERROR_HOST_LOOKUP ERROR_IO ERROR_PROXY_AUTHENTICATION ERROR_REDIRECT_LOOP ERROR_TIMEOUT ERROR_TOO_MANY_REQUESTS ERROR_UNKNOWN ERROR_UNSUPPORTED_AUTH_SCHEME ERROR_UNSUPPORTED_SCHEME
			 */
            loadingNow = false;
            // Shows the failure panel, whose retry button calls goBackPage.
            setLoadingFailPageVisible(true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The method always returns true, so the WebView never navigates on its own. Every URL
            // goes either to handleBoardCommand or to loadPage, which adds extraHeaders.
            long thisTime = System.currentTimeMillis();
            boolean doLoad = true;
            // the same URL again within two seconds is only loaded, not handled as a command
            if (url.equalsIgnoreCase(lastUrl) && thisTime < lastLoadTime + 2000) {
                doLoad = false;
            }
            // Updated on every call, so the window slides: the same URL at 0, 1500 and 3000 ms is
            // handled normally the first time and goes to loadPage the second and third times.
            lastLoadTime = thisTime;
            lastUrl = url;
            if (doLoad) {
                SSLog.i("webclient", "urlLoading: " + url);
                if (url.startsWith("ssboard://")) {
                    handleBoardCommand(url);
                } else {
                    loadPage(url, false);
                }
            } else {
                loadPage(url, false);
            }
            CookieSyncManager.getInstance().sync();
            return true;
        }
    }

    public void configure(BoardConfig cfg, OnCloseListener listener) {
        // Config values are compared with "true" case-insensitively, so a missing key or any other
        // text turns the option off.
        boolean overviewMode = "true".equalsIgnoreCase((String) cfg.get("overview"));
        boolean overwriteAgent = "true".equalsIgnoreCase((String) cfg.get("overwriteuseragent"));

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new BoardWebClient());
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(false);
        // One option drives both overview mode and the wide viewport, so a page is either zoomed
        // out to fit the screen width or shown at its natural scale.
        webView.getSettings().setLoadWithOverviewMode(overviewMode);
        webView.getSettings().setUseWideViewPort(overviewMode);
        // Every load is fetched from the network rather than the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setVerticalFadingEdgeEnabled(false);
        webView.setHorizontalFadingEdgeEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        if (overwriteAgent) {
            webView.getSettings().setUserAgentString("SSBoard_aos");
        }
        webView.requestFocus(View.FOCUS_DOWN);
        // Touch down and up give the WebView focus so fields in the page can take keyboard input;
        // returning false lets the WebView still handle the touch itself.
        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus())
                            v.requestFocus();
                        break;
                }
                return false;
            }
        });
        webView.setBackgroundColor(Color.DKGRAY);
        // WebView timers are shared by all WebViews in the process, so this resumes them in case
        // another view paused them.
        webView.resumeTimers();

        closeListener = listener;

        // Both listeners are stored before the first load, so a close command from the first page
        // already reaches them.
        boardListener = cfg.listener;
        String url = cfg.buildUrl(getContext());
        loadPage(url, true);
    }

    /**
     * Records the current URL before stepping back, then loads that recorded URL again without
     * clearing history, with the overlay shown.
     */
    public void goBackPage() {
        loadingNow = true;
        setLoadingNowPageVisible(loadingNow);
        String url = webView.getUrl();
        webView.goBack();
        loadPage(url, false);
    }

    public String getCurrentUrl() {
        return webView.getUrl();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The keyboard is hidden while the window token is still valid, before the base class
        // detaches; the WebView is then destroyed and the field nulled.
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

        destroyWebView();
        super.onDetachedFromWindow();
    }

    public void setLoadingFailPageVisible(boolean visible) {
        loadingFailedLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLoadingNowPageVisible(boolean visible) {
        // The overlay is looked up by id on each call instead of being held in a field like the
        // failure panel.
        findViewById(R.id.rl_loading_now).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
