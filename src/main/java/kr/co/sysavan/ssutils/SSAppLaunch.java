/*
 * Opens an installed app or sends the user to an app market, using SSUtils.getApp() as the
 * context. Run first resolves a package: the given name if it is installed (compared in lower
 * case), else the first activity that handles the market URI. If a package is found it starts the
 * app's launcher intent; otherwise ProcessInstall maps the CMS id to a market type and opens it
 * through launchInternal. launchInternal either calls SSMarket.launchMarket at once in game engine
 * mode or posts it to the main thread 500 ms later.
 */
package kr.co.sysavan.ssutils;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.List;

import kr.co.sysavan.sspatcher.SSMarket;

public class SSAppLaunch {
    public static boolean mGameEngineMode = false;
    /**
     * Bound to the main looper, so delayed market launches always run on the UI thread whatever
     * thread calls.
     */
    public static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     @brief  게임엔진 모드에서는 Handler.postDelayed() 없이 마켓 실행을 바로 수행함
     @param  value  [in] 유니티/코로나 사용시 true/사용안할때 false
     */
    public static void setGameEngineMode(boolean value) {
        mGameEngineMode = value;
    }

    public static HashSet<String> getInstalledPackageNames() {
        HashSet<String> list = new HashSet<>();

        PackageManager pm = SSUtils.getApp().getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (int i=0; i<packages.size(); i++) {
            PackageInfo pi = packages.get(i);
            // Lowercased so the lookup in getProperPkgName ignores case.
            String pkg = pi.packageName.toLowerCase();

            list.add(pkg);
        }
        return list;
    }

    /**
     * Returns the package to launch, or "" if none. pkg must be non-null. For example, "
     * Com.Foo.App " becomes "com.foo.app"; if that is installed it is returned as is. If it is not
     * installed and market is a non-empty URI, the package of the first activity that resolves it
     * is returned instead.
     */
    public static String getProperPkgName(String pkg, String market) {
        pkg = pkg.trim().toLowerCase();

        HashSet<String> list = getInstalledPackageNames();

        boolean isInstalled = list.contains(pkg);

        if (isInstalled) {
            return pkg;
        }

        if (!isInstalled && !SSUtils.isEmptyString(market)) {
            PackageManager pm = SSUtils.getApp().getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market));
            List<ResolveInfo> list2 = pm.queryIntentActivities(intent, 0);
            if (!list2.isEmpty())
            {
                // Only the first match is used, so the order from queryIntentActivities decides
                // which handler wins.
                ResolveInfo ri = list2.get(0);
                return ri.activityInfo.packageName;
            }
        }
        return "";
    }

    public static boolean isInstalled(String pkg, String market) {
        // Also true when only the market URI resolves, even if pkg itself is not installed.
        return !getProperPkgName(pkg, market).isEmpty();
    }

    public static boolean Run(String cms, String pkg, String market, String appid) {
        boolean result = false;

        // Run's appid, not its market URI, becomes ProcessInstall's second argument. Any exception
        // below is logged and turned into false.
        String properPkg = getProperPkgName(pkg, market);

        try {
            if (!properPkg.isEmpty()) {
                result = RunApp(properPkg);
            } else {
                result = ProcessInstall(cms, appid);
            }
        } catch (Exception e) {
            Log.e("SSAppLaunch", "", e);
            result = false;
        }

        return result;
    }

    public static boolean RunAppByUrl(String str) {
        return RunAppByUrl(str, null);
    }

    public static boolean RunAppByUrl(String str, String pkg) {
        boolean result = false;
        try {
            PackageManager pm = SSUtils.getApp().getPackageManager();

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
            // Naming a package limits resolution to that app; a null or empty pkg lets any handler
            // match.
            if (!TextUtils.isEmpty(pkg)) {
                intent.setPackage(pkg);
            }

            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            // Starts an activity only when something resolves; otherwise it returns false without
            // throwing.
            if (!list.isEmpty()) {
                // NEW_TASK is required because the activity is started from the application
                // context rather than an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                SSUtils.getApp().startActivity(intent);
                result = true;
            }
        } catch (Exception e) {
            Log.e("SSAppLaunch", "", e);
        }
        return result;
    }

    public static boolean RunApp(String sPackage) {
        boolean result = false;

        try {
            PackageManager pm = SSUtils.getApp().getPackageManager();
            // A package with no launch intent gives null here. The resulting exception is caught
            // below, so the method returns false.
            Intent intent = pm.getLaunchIntentForPackage(sPackage);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            SSUtils.getApp().startActivity(intent);

            result = true;
        } catch (Exception e) {
            Log.e("SSAppLaunch", "", e);
        }

        return result;
    }

    // CMS ID를 미리 읽은 경우
    public static boolean ProcessInstall(String cms, String market) {
        if (TextUtils.isEmpty(market)) {
            return false;
        }
        // cms must be non-null; it is trimmed and lowercased before the market lookup.
        int markettype = SSMarket.findMarketFromCMSID(cms.toLowerCase().trim());
        return launchInternal(markettype, market);
    }

    public static boolean ProcessInstall(String cms, String market, SSMarket.UTMParams utmParams) {
        if (TextUtils.isEmpty(market)) {
            return false;
        }
        int markettype = SSMarket.findMarketFromCMSID(cms.toLowerCase().trim());
        return launchInternal(markettype, market, utmParams);
    }

    private static boolean launchInternal(int market, String appid) {
        return launchInternal(market, appid, null);
    }

    private static boolean launchInternal(int market, String appid, SSMarket.UTMParams utmParams) {
        // Returns true once the launch has run or been scheduled. It does not report whether the
        // market actually opened.
        if (TextUtils.isEmpty(appid)) {
            return false;
        }

        Runnable run = new Runnable(){
            public void run(){
                SSMarket.launchMarket(SSUtils.getApp(), market, appid, false, true, utmParams);
            }
        };

        if (mGameEngineMode) {    // 게임엔진 모드에서는 지연 없이 바로 실행
            run.run();
        } else {
            // The 500 ms delay runs on the main thread, so a caller off the UI thread still
            // launches the market there.
            mHandler.postDelayed(run, 500);
        }

        return true;
    }

    public static boolean LaunchTStore(String appid) {    // T스토어
        return launchInternal(SSMarket.MARKET_TSTORE, appid);
    }

    public static boolean LaunchSamsungStore(String appid) {    // 삼성 앱장터
        return launchInternal(SSMarket.MARKET_SAMSUNG, appid);
    }

    public static boolean LaunchAmazonStore(String appid) {    // Amazon 앱스토어
        return launchInternal(SSMarket.MARKET_AMAZON, appid);
    }

    public static boolean LaunchXiaomiStore(String appid) {    // Xiaomi 앱스토어
        return launchInternal(SSMarket.MARKET_XIAOMI, appid);
    }

    public static boolean LaunchBaiduStore(String appid) {    // Baidu 앱스토어
        return launchInternal(SSMarket.MARKET_BAIDU, appid);
    }

    public static boolean LaunchQihoo360Store(String appid) {    // Qihoo360 앱스토어
        return launchInternal(SSMarket.MARKET_QIHOO360, appid);
    }

    public static boolean LaunchGoogleMarket(String appid) {    // 구글 플레이
        return LaunchGoogleMarket(appid, null);
    }

    public static boolean LaunchGoogleMarket(String appid, SSMarket.UTMParams utmParams) {    // 구글 플레이
        return launchInternal(SSMarket.MARKET_GOOGLEPLAY, appid, utmParams);
    }
}
