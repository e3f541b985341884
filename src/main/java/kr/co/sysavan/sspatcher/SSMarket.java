/*
 * Opens an app's product page in one of several Android app stores by building a store-specific
 * Intent and starting it from a caller-supplied Context. launchMarket picks one private launcher
 * per integer store id. Each launcher returns false instead of throwing when startActivity fails.
 * The caller can then fall back to openWebMarket, which opens a browser page for the few stores
 * that have one. findMarketFromCMSID and getMarketCmsName map between the integer ids and short
 * lowercase name tokens, and UTMParams builds the referrer string used by the MARKET_GOOGLEPLAY
 * launcher.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class SSMarket {

  private static final String TAG = "ssmarket";

  /**
   * NEW_TASK lets startActivity work from a non-Activity context such as the application context;
   * SINGLE_TOP stops a second copy of the target activity being stacked when it is already on top.
   */
  private static final int DEFAULT_LAUNCH_INTENT_FLAG = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;

  public static final int NONE            = 0;

  /** TStore */
  public static final int MARKET_TSTORE   = 1;

  /** NaverStore */
  public static final int MARKET_NAVER      = 2;

  /** GooglePlay */
  public static final int MARKET_GOOGLEPLAY = 3;

  /** SamsungStore */
  public static final int MARKET_SAMSUNG = 4;

  /** AmazonStore */
  public static final int MARKET_AMAZON = 5;

  /** XiaomiStore */
  public static final int MARKET_XIAOMI = 6;

  /** Baidu-Market */
  public static final int MARKET_BAIDU  = 7;

  /** Qihoo360Store */
  public static final int MARKET_QIHOO360 = 8;


  public static final String MarketCmsName_UNKNOWN        = "unknown";

  public static final String MarketCmsName_TStore          = "tstore";
  public static final String MarketCmsName_NaverStore        = "nstore";
  public static final String MarketCmsName_GoogleMarket       = "googlemarket";
  public static final String MarketCmsName_SamsungStore    = "ssapps";
  public static final String MarketCmsName_AmazonStore     = "amazon";
  public static final String MarketCmsName_XiaomiStore     = "xiaomi";
  public static final String MarketCmsName_BaiduStore      = "baidusoft";
  public static final String MarketCmsName_Qihoo360Store      = "qihoo360";

  /**
   * Order matters: within each pass findMarketFromCMSID returns the first match in this order.
   * NONE is absent, so it can never be returned as a match.
   */
  public static final int MARKETS[] = {MARKET_TSTORE, MARKET_NAVER, MARKET_GOOGLEPLAY, MARKET_SAMSUNG, MARKET_AMAZON, MARKET_XIAOMI, MARKET_BAIDU, MARKET_QIHOO360};


  /**
   * Optional campaign values for the referrer; a null or empty field is left out, except
   * utmSource, which falls back to a value derived from the package name.
   */
  public static class UTMParams {
    public String utmSource;
    public String utmMedium;
    public String utmCampaign;

    /**
     * Example: package "kr.co.sysavan.foo_android_googlemarket" loses its 14-character
     * "kr.co.sysavan." prefix, then its suffix, and returns "app_foo"; a package with neither part
     * just gets "app_" prepended.
     */
    static public String getUtmSourceFromPackageName(Context context) {
      String p = context.getPackageName();
      if (p.startsWith("kr.co.sysavan.")) {
        p = p.substring(14);
      }

      String returningHead = "app_";
      String androidMarketSuffix = "_android_googlemarket";

      String source = p;
      if (p.endsWith(androidMarketSuffix)) {
        source = p.substring(0, source.length() - androidMarketSuffix.length());
      }
      return returningHead + source;
    }

    /**
     * Builds a query string such as "utm_source=app_foo&utm_medium=cpc" with each value
     * URI-encoded; params may be null, in which case only utm_source is present.
     */
    static public String getAsReferrerValue(Context ctx, UTMParams params) {
      String source = null;
      source = (params != null && !TextUtils.isEmpty(params.utmSource)) ? params.utmSource : getUtmSourceFromPackageName(ctx);

      String returnVal = "utm_source=" + Uri.encode(source);
      if (params != null) {
        if (!TextUtils.isEmpty(params.utmMedium)) {
          returnVal += "&utm_medium=" + Uri.encode(params.utmMedium);
        }
        if (!TextUtils.isEmpty(params.utmCampaign)) {
          returnVal += "&utm_campaign=" + Uri.encode(params.utmCampaign);
        }
      }
      return returnVal;
    }
  }

  /**
   * Two passes: the first looks for a name preceded by an underscore, the second for the bare
   * name. For "nstoretest_amazon" the first pass finds "_amazon" and returns MARKET_AMAZON, where
   * a single bare pass would have stopped at "nstore" and returned MARKET_NAVER. Returns NONE when
   * nothing matches; a null cmsId throws NullPointerException.
   */
  public static int findMarketFromCMSID(String cmsId) {
    // Locale.US keeps lowercasing independent of the device locale, since some locales map letters
    // such as 'I' differently.
    String id = cmsId.toLowerCase(Locale.US);

    for (int marketId : MARKETS) {
      if (id.contains("_" + getMarketCmsName(marketId))) {
        return marketId;
      }
    }
    for (int marketId : MARKETS) {
      if (id.contains(getMarketCmsName(marketId))) {
        return marketId;
      }
    }
    return NONE;
  }

  public static boolean launchMarket(Context ctx, int selectedStoreId, String prodId, boolean checkUpdateScreen, boolean openWebIfFailed) {
    return launchMarket(ctx, selectedStoreId, prodId, checkUpdateScreen, openWebIfFailed, null);
  }

  /**
   * An unknown store id throws IllegalStateException before any fallback. NONE launches nothing
   * and, because openWebMarket also rejects NONE, returns false. A true result only means
   * startActivity did not throw.
   */
  public static boolean launchMarket(Context ctx, int selectedStoreId, String prodId, boolean checkUpdateScreen, boolean openWebIfFailed, UTMParams utmParams) {

    boolean launched = false;
    if (selectedStoreId == MARKET_NAVER) {
      launched = launchMarket_NaverStore(ctx, prodId, checkUpdateScreen);
    } else if (selectedStoreId == MARKET_GOOGLEPLAY) {
      launched = launchMarket_GooglePlay(ctx, prodId, checkUpdateScreen, utmParams);
    } else if (selectedStoreId == MARKET_TSTORE) {
      launched = launchMarket_TStore(ctx, prodId, checkUpdateScreen);
    } else if (selectedStoreId == MARKET_SAMSUNG) {
      launched = launchMarket_SamsungStore(ctx, prodId, checkUpdateScreen);
    } else if (selectedStoreId == MARKET_AMAZON) {
      launched = launchMarket_AmazonStore(ctx, prodId, checkUpdateScreen);
    } else if (selectedStoreId == MARKET_XIAOMI) {
      launched = launchMarket_XiaomiStore(ctx, prodId, checkUpdateScreen);
    } else if (selectedStoreId == MARKET_BAIDU) {
      launched = launchMarket_BaiduStore(ctx, prodId, checkUpdateScreen);
    } else if (selectedStoreId == MARKET_QIHOO360) {
      launched = launchMarket_Qihoo360Store(ctx, prodId, checkUpdateScreen);
    } else if (selectedStoreId == NONE) {
      launched = false;
    } else {
      throw new IllegalStateException("Not Implemented");
    }

    // The web fallback runs only after the native launch failed and only when the caller asked for
    // it.
    if (!launched && openWebIfFailed) {
      launched = openWebMarket(ctx, selectedStoreId, prodId);
    }
    return launched;
  }

  /**
   * Only MARKET_GOOGLEPLAY, MARKET_TSTORE and MARKET_AMAZON get a URL. The other known stores
   * leave url null and return false, and unknown ids throw.
   */
  public static boolean openWebMarket(Context context, int selectedStoreId, String prodId) {

    if (selectedStoreId == NONE) return false;

    String url = null;
    switch (selectedStoreId) {
      case MARKET_NAVER:
        break;
      case MARKET_GOOGLEPLAY:
        url = "https://market.android.com/details?id=" + prodId;
        break;
      case MARKET_TSTORE:
        url = "http://m.tstore.co.kr/userpoc/mp.jsp?pid=" + prodId;
        break;
      case MARKET_SAMSUNG:
        break;
      case MARKET_AMAZON:
        // An id containing a dot is sent as the p parameter and any other id as the asin
        // parameter; launchMarket_AmazonStore makes the same split.
        if (prodId.contains(".")) {
          url = "https://www.amazon.com/gp/mas/dl/android?p=" + prodId;
        } else {
          url = "https://www.amazon.com/gp/mas/dl/android?asin=" + prodId;
        }
        break;
      case MARKET_XIAOMI:
        break;
      case MARKET_BAIDU:
        break;
      case MARKET_QIHOO360:
        break;
      default:
        throw new IllegalStateException("Not implemented");
    }
    if (TextUtils.isEmpty(url)) {
      return false;
    }
    // A failure to start the browser, for example when no activity handles the URL, is logged and
    // reported as false.
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
      context.startActivity(intent);
      return true;
    } catch (Exception ex) {
      SSLog.e(TAG, "", ex);
    }
    return false;

  }

  /**
   * With checkUpdateScreen the intent targets a fixed component with a custom action and passes
   * its URI as a byte-array extra. Without it, a plain VIEW intent with a custom-scheme URI is
   * sent.
   */
  private static boolean launchMarket_TStore(Context ctx, String prodId, boolean checkUpdateScreen) {
    try {
      if (checkUpdateScreen) {
        Intent intent = new Intent();
        // Every "OA" in the id is replaced by "00" only on this update path; the view path below
        // uses prodId unchanged.
        String uri = "PRODUCT_UPDATE/" + prodId.replaceAll("OA", "00") + "/0";
        intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
        intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
        intent.setAction("COLLAB_ACTION");
        intent.putExtra("com.skt.skaf.COL.URI", uri.getBytes());
        intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
        ctx.startActivity(intent);
      } else {
        String uri = "tstore://PRODUCT_VIEW/" + prodId + "/0";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
        ctx.startActivity(intent);
      }
      return true;

    } catch (Exception ex) {
      Log.e(TAG, "", ex);
    }
    return false;
  }

  /**
   * Sends a VIEW intent whose data URI carries prodId as the packageName query value; any
   * exception from startActivity is logged and turned into false.
   */
  private static boolean launchMarket_NaverStore(Context ctx, String prodId, boolean checkUpdateScreen) {
    try {
      String uri = "appstore://store?packageName=" + prodId;
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
      intent.setData(Uri.parse(uri));
      ctx.startActivity(intent);
      return true;

    } catch (Exception ex) {
      Log.e(TAG, "", ex);
    }
    return false;
  }

  private static boolean launchMarket_GooglePlay(Context ctx, String prodId, boolean checkUpdateScreen, UTMParams utmParams) {
    try {
      // Example: with null utmParams the source comes from ctx's package, not from prodId. The
      // encoded "utm_source=app_..." string is appended after "&referrer=", so its '=' reaches the
      // store as %3D and any '&' as %26, and everything stays inside the one referrer value.
      String referrerParam = UTMParams.getAsReferrerValue(ctx, utmParams);

      String uri = "market://details?id=" + prodId + "&referrer=" + Uri.encode(referrerParam);  // need URL Encode for using as referrer param
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
      intent.setData(Uri.parse(uri));
      ctx.startActivity(intent);
      return true;

    } catch (Exception ex) {
      Log.e(TAG, "", ex);
    }
    return false;
  }

  /**
   * Sets only a data URI with a custom scheme; if no installed activity handles it, startActivity
   * throws and false is returned.
   */
  private static boolean launchMarket_SamsungStore(Context ctx, String prodId, boolean checkUpdateScreen) {
    try {
      Intent intent = new Intent();
      intent.setData(Uri.parse("samsungapps://ProductDetail/" + prodId));
      intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
      ctx.startActivity(intent);
      return true;

    } catch (Exception ex) {
      Log.e(TAG, "", ex);
    }
    return false;
  }

  /**
   * Same dot-based choice between the p and asin parameters as in openWebMarket, here on a
   * custom-scheme URI.
   */
  private static boolean launchMarket_AmazonStore(Context ctx, String prodId, boolean checkUpdateScreen) {
    try {
      Intent intent = new Intent();
      if (prodId.contains(".")) {
        intent.setData(Uri.parse("amzn://apps/android?p=" + prodId));
      } else {
        intent.setData(Uri.parse("amzn://apps/android?asin=" + prodId));
      }
      intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
      ctx.startActivity(intent);
      return true;

    } catch (Exception ex) {
      Log.e(TAG, "", ex);
    }
    return false;
  }

  /**
   * The explicit class name sends the intent only to that one store activity. On a device without
   * that app startActivity throws and false is returned, and openWebMarket has no URL for this
   * store, so the fallback also yields false.
   */
  private static boolean launchMarket_XiaomiStore(Context ctx, String prodId, boolean checkUpdateScreen) {
    try {
      Intent intent = new Intent();

      String pkg = "com.xiaomi.market";
      String clzz = "com.xiaomi.market.ui.AppDetailActivity";
      intent.setClassName(pkg, clzz);

      intent.setData(Uri.parse("market://details?id=" + prodId));
      intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
      ctx.startActivity(intent);
      return true;

    } catch (Exception ex) {
      Log.e(TAG, "", ex);
    }
    return false;
  }

  /**
   * Same explicit-component pattern as launchMarket_XiaomiStore, with a different target class and
   * the same details URI.
   */
  private static boolean launchMarket_BaiduStore(Context ctx, String prodId, boolean checkUpdateScreen) {
    try {
      Intent intent = new Intent();
      String pkg = "com.baidu.appsearch";
      String clzz = "com.baidu.appsearch.UrlHandlerActivity";
      intent.setClassName(pkg, clzz);

      intent.setData(Uri.parse("market://details?id=" + prodId));
      intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
      ctx.startActivity(intent);
      return true;

    } catch (Exception ex) {
      Log.e(TAG, "", ex);
    }
    return false;
  }

  /**
   * Same explicit-component pattern as launchMarket_XiaomiStore; the result is true as soon as
   * startActivity returns.
   */
  private static boolean launchMarket_Qihoo360Store(Context ctx, String prodId, boolean checkUpdateScreen) {
    try {
      Intent intent = new Intent();

      String pkg = "com.qihoo.appstore";
      String clzz = "com.qihoo.appstore.activities.SearchDistributionActivity";
      intent.setClassName(pkg, clzz);

      intent.setData(Uri.parse("market://details?id=" + prodId));
      intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
      ctx.startActivity(intent);

      return true;

    } catch (Exception ex) {
      Log.e(TAG, "", ex);
    }
    return false;
  }

  /**
   * Inverse of the lookup in findMarketFromCMSID: each known id maps to its MarketCmsName
   * constant, and anything else, including NONE, maps to MarketCmsName_UNKNOWN.
   */
  public static String getMarketCmsName(int marketId) {
    String marketName = MarketCmsName_UNKNOWN;
    switch (marketId) {
      case MARKET_TSTORE:
        marketName = MarketCmsName_TStore;
        break;
      case MARKET_NAVER:
        marketName = MarketCmsName_NaverStore;
        break;
      case MARKET_GOOGLEPLAY:
        marketName = MarketCmsName_GoogleMarket;
        break;
      case MARKET_SAMSUNG:
        marketName = MarketCmsName_SamsungStore;
        break;
      case MARKET_AMAZON:
        marketName = MarketCmsName_AmazonStore;
        break;
      case MARKET_XIAOMI:
        marketName = MarketCmsName_XiaomiStore;
        break;
      case MARKET_BAIDU:
        marketName = MarketCmsName_BaiduStore;
        break;
      case MARKET_QIHOO360:
        marketName = MarketCmsName_Qihoo360Store;
        break;
    }
    return marketName;
  }

}
