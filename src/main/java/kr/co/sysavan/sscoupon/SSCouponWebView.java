package kr.co.sysavan.sscoupon;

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

import java.util.Calendar;
import java.util.HashMap;

import kr.co.sysavan.sspatcher.SSLog;

public class SSCouponWebView extends RelativeLayout {
	public static String logTag = "sscoupon";

	/**
	 * Whitespace-only strings count as empty, so "  " returns true.
	 */
	public static boolean isEmpty(String string) {
		if (string == null || string.trim().length() == 0)
			return true;
		else
			return false;
	}

	public class CouponWebViewClient extends WebViewClient {
		private long lastClickTime = 0;
		private String lastUrl = "";

		/**
		 * A missing parameter becomes "", so later equalsIgnoreCase calls need no null checks; a
		 * URL with no action matches no branch and does nothing.
		 */
		String getQueryParam(Uri uri, String key) {
			String value = uri.getQueryParameter(key);
			if (value == null)
				value = "";
			return value;
		}

		protected void processCouponCommand(String data) {
			Uri uri = Uri.parse(data);

			if (CouponWebViewLauncher.debug) {
				SSLog.d("webclient", "processCouponCommand  host: " + uri.getHost() + " query: " + uri.getQuery());
				Toast.makeText(getContext(), "" + uri.getQuery(), Toast.LENGTH_SHORT).show();
			}

			String action = getQueryParam(uri, "action");
			if (action.equalsIgnoreCase("register")) {
				final String status = getQueryParam(uri, "status");
				final String nextUrl = getQueryParam(uri, "next_url");
				final String itemId = getQueryParam(uri, "item_id");
				final String couponCode = getQueryParam(uri, "coupon_code");

				// Runs on the static handler: a "success" status records a CouponResult stamped
				// with the current time and offers it to couponListener, and any other status,
				// including an empty one, goes to onRegisterFailed. next_url is loaded only when
				// the listener returns false or is absent.
				handler.post(new Runnable() {

					@Override
					public void run() {
						boolean isProcessed = false;

						if ("success".equalsIgnoreCase(status)) {
							CouponWebViewLauncher.CouponResult couponResult = new CouponWebViewLauncher.CouponResult(couponCode, itemId, Calendar.getInstance().getTimeInMillis());
							CouponWebViewLauncher.addCoupon(couponResult);
							if (couponListener != null)
								isProcessed = couponListener.onRegisterSucceeded(SSCouponWebView.this, couponResult, nextUrl);
						} else {
							if (couponListener != null)
								isProcessed = couponListener.onRegisterFailed(SSCouponWebView.this, nextUrl, status);
						}
						if (!isProcessed)
							loadUrl(nextUrl, false);
					}
				});
			} else if (action.equalsIgnoreCase("close")) {
				if (couponListener != null)
					couponListener.onClose();
				if (listener != null)
					listener.onClose();
			} else if (action.equalsIgnoreCase("set")) {
				// The back button is enabled unless the value is "false" in any case, so an absent
				// parameter enables it.
				String backButtonEnabled = getQueryParam(uri, "enable_backbutton");
				final String loadUrl = getQueryParam(uri, "load_url");
				if (listener != null) {
					listener.onBackButtonToggled(!"false".equalsIgnoreCase(backButtonEnabled));
				}
				// load_url is optional; a blank value only updates the back-button state.
				if (!isEmpty(loadUrl)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							loadUrl(loadUrl, false);
						}
					});
				}
			} else if (action.equalsIgnoreCase("check_alreadyused")) {
				String couponCode = getQueryParam(uri, "coupon_code");
				String itemId = getQueryParam(uri, "item_id");
				String yesNextUrl = getQueryParam(uri, "yes_next_url");
				String noNextUrl = getQueryParam(uri, "no_next_url");

				boolean bHasCoupon = CouponWebViewLauncher.hasCoupon(couponCode);
				if (CouponWebViewLauncher.debug)
					Toast.makeText(getContext(), "hasCoupon : " + bHasCoupon, Toast.LENGTH_SHORT).show();

				// load the next page unless the check handler took care of it
				boolean loadNext = true;
				if (checkHandler != null)
					loadNext = !checkHandler.onCheckAlreadyUsed(SSCouponWebView.this, couponCode, itemId, yesNextUrl, noNextUrl);

				if (loadNext) {
					if (bHasCoupon)
						loadUrl(yesNextUrl, false);
					else
						loadUrl(noNextUrl, false);
				}
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		/**
		 * Cookies are synced after each finished page.
		 */
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			SSLog.d("webclient", "onPageFinished url: " + url);
			CookieSyncManager.getInstance().sync();
			// If onReceivedError already cleared loadingNow, the failure overlay is left visible
			// for the failed load.
			if (loadingNow) {
				loadingNow = false;
				setLoadingFailPageVisible(false);
			}
			// A second clearHistory after the new page commits also removes the page that was
			// shown before it, since clearHistory keeps only the current entry.
			if (clearHistoryPending)
				view.clearHistory();
			clearHistoryPending = false;
			setLoadingNowPageVisible(false);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			SSLog.d("webclient", "onPageStarted url: " + url + " " + favicon);
			setLoadingNowPageVisible(true);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			SSLog.w("webclient", "onReceivedError ercode:" + errorCode + " des:" + description + " failUrl:" + failingUrl + " weburl:" + view.getUrl());
			// Clearing loadingNow here stops onPageFinished for the same load from hiding the
			// failure overlay.
			loadingNow = false;
			setLoadingFailPageVisible(true);
		}

		/**
		 * Always returns true, so the WebView never navigates by itself; every load goes through
		 * loadUrl so extraHeaders are attached.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean load = true;
			long currentTime = System.currentTimeMillis();

			// the same URL again within 2 seconds is only loaded, not handled as a command
			if (url.equalsIgnoreCase(lastUrl) && (currentTime < (lastClickTime + 2000))) {
				load = false;
			}

			// The time is updated even for suppressed repeats. With clicks at 0, 1500 and 3000 ms
			// on one URL, each falls within 2000 ms of the one before, so only the first is
			// dispatched.
			lastClickTime = currentTime;
			lastUrl = url;

			if (load == true) {
				SSLog.w("webclient", "urlLoading: " + url);

				if (url.startsWith("sscoupon://")) {
					processCouponCommand(url);
				} else {
					loadUrl(url, false);
				}
			} else
				loadUrl(url, false);

			CookieSyncManager.getInstance().sync();
			return true;
		}
	}

	public interface CouponViewListener {
		public void onClose();

		public void onBackButtonToggled(boolean enabled);
	}

	/**
	 * Hides the soft keyboard and destroys the WebView when the view leaves the window, so webView
	 * is null afterwards.
	 */
	@Override
	protected void onDetachedFromWindow() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
		destroyWebView();

		super.onDetachedFromWindow();
	}

	/**
	 * new Handler() binds to the Looper of whichever thread first initializes this class.
	 */
	private static Handler handler = new Handler();

	private WebView webView = null;
	private RelativeLayout loadingFailLayout = null;

	public SSCouponWebView(Context context) {
		this(context, null);
	}

	public SSCouponWebView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Until configure runs, both listener fields are null, so the OK button does nothing and Retry
	 * only reloads.
	 */
	public SSCouponWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		addView(inflate(context, R.layout.sscoupon_webview, null));

		this.webView = findViewById(R.id.wv_main);
		this.webView.setBackgroundColor(Color.BLACK);

		this.loadingFailLayout = findViewById(R.id.rl_loading_failed);
		findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (couponListener != null)
					couponListener.onClose();
				if (listener != null) {
					listener.onClose();
				}
			}
		});
		findViewById(R.id.btn_retry).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				reload();
			}
		});
		setLoadingFailPageVisible(false);

	}

	public void setLoadingFailPageVisible(boolean visible) {
		loadingFailLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setLoadingNowPageVisible(boolean visible) {
		// The overlay is looked up by id on every call, not cached.
		findViewById(R.id.rl_loading_now).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private boolean loadingNow = false;
	/**
	 * Sent with every loadUrl call; the map starts empty.
	 */
	private HashMap<String, String> extraHeaders = new HashMap<String, String>();

	/**
	 * Destroying twice is harmless because webView is nulled after the first call.
	 */
	public synchronized void destroyWebView() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}

	private boolean clearHistoryPending = false;

	/**
	 * Shows the loading overlay and sets loadingNow so that onPageFinished will hide the failure
	 * overlay once the load succeeds.
	 */
	public void loadUrl(String url, boolean clearHistory) {
		if (clearHistory) {
			webView.clearHistory();
			clearHistoryPending = true;
		}

		loadingNow = true;
		setLoadingNowPageVisible(loadingNow);

		if (!isEmpty(url) && url.equals(webView.getUrl()))
			url = webView.getUrl();

		webView.loadUrl(url, extraHeaders);
	}

	private ProgressDialog progressDialog = null;
	private CouponViewListener listener = null;
	private CouponListener couponListener = null;
	private CouponCheckHandler checkHandler = null;

	public void configure(CouponRequest couponRequest, CouponViewListener listener) {
		// Flags are read as strings, so only "true" in any case turns them on; a missing value
		// gives false.
		boolean overview = "true".equalsIgnoreCase((String) couponRequest.get("overview"));
		boolean isOverwriteUA = "true".equalsIgnoreCase((String) couponRequest.get("overwriteuseragent"));

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new CouponWebViewClient());

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setSupportMultipleWindows(false);

		webView.getSettings().setLoadWithOverviewMode(overview);
		webView.getSettings().setUseWideViewPort(overview);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setVerticalFadingEdgeEnabled(false);
		webView.setHorizontalFadingEdgeEnabled(false);

		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		// The whole user-agent string is replaced, not extended.
		if (isOverwriteUA)
			webView.getSettings().setUserAgentString("SSCoupon_aos");

		webView.requestFocus(View.FOCUS_DOWN);
		// Returns false, so the WebView still handles the touch; the handler only moves focus to
		// the WebView on down and up so its input fields can take focus.
		webView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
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
		// This replaces the black background set in the constructor.
		webView.setBackgroundColor(Color.DKGRAY);
		webView.resumeTimers();

		this.listener = listener;
		this.couponListener = couponRequest.couponListener;
		this.checkHandler = couponRequest.couponCheckHandler;

		// The start URL is the configured url plus "?" plus the built query string, loaded with
		// clearHistory so Back cannot go past it.
		loadUrl((String) couponRequest.get("url") + "?" + couponRequest.buildQueryString(getContext()), true);
	}

	public void reload() {
		loadingNow = true;
		setLoadingNowPageVisible(loadingNow);
		// The URL is captured before goBack, so the page that failed is requested again rather
		// than the previous one.
		String url = webView.getUrl();

		webView.goBack();
		loadUrl(url, false);
	}

	public String getCurrentUrl() {
		return webView.getUrl();
	}
}
