/*
 * Static helpers for an Android app, all working through one Application stored by setApp. They
 * cover toasts, string checks and joins, stack-trace capture, dp and pixel conversion, screen
 * size, resource configuration overrides, software rendering of views, and checks for debuggable
 * builds and TV devices. setApp must run before any helper that touches mApp: those that
 * dereference it directly, such as DPtoPx, getString and getScreenWidth, throw
 * NullPointerException otherwise, while isDebugMode catches it and returns false.
 */
package kr.co.sysavan.ssutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import kr.co.sysavan.sspatcher.SSSharedAppContext;

/**
 * 자주 사용하는 유틸성 함수를 모아놓은 클래스입니다. 모든 함수가 static함수라서 사용하기에 쉽습니다.
 */
public class SSUtils {
    /**
     * Result of getRenderingType; Unknown covers both LAYER_TYPE_NONE and devices below Honeycomb.
     */
    public enum RenderingType {
        Hardware,
        Sofeware,
        Unknown
    }

    /**
     * Set by setApp; SSPreferrence and SSContactsList read it through getApp.
     */
    private static Application mApp = null;

    public static void setApp(Application app) {
        mApp = app;
        // SSSharedAppContext receives the same Application; the Toast helpers depend on its
        // runOnMainThread.
        SSSharedAppContext.initialize(mApp);
    }

    public static Application getApp() {
        return mApp;
    }

    public static void Toast(String text) {
        // Toast.makeText needs a Looper thread, so the toast is posted through
        // SSSharedAppContext.runOnMainThread instead of being shown from the calling thread.
        SSSharedAppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mApp, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void Toast(int resId) {
        SSSharedAppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The resource string is resolved when the runnable runs, not when Toast is
                // called.
                Toast.makeText(mApp, mApp.getString(resId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * str문자열이 null이거나 공백만으로 이루어져 있는지 검사합니다.
     */
    public static boolean isEmptyString(String str) {
        if (str == null) {
            return true;
        }
        // trim() removes characters up to U+0020, so "  \t" counts as empty but a full-width space
        // U+3000 does not.
        return str.trim().length() == 0;
    }

    /**
     * 에러나 try..catch 안의 코드 블럭 등에서 사용하는 e를 스트링으로 변환해줍니다.
     */
    public static String makeStackTrace(Throwable e) {
        if (e == null) {
            return "";
        }

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The trace is written with the platform default charset, and new String(byte[])
            // decodes it with the same one.
            e.printStackTrace(new PrintStream(bos));
            bos.flush();

            return new String(bos.toByteArray());
        } catch (Exception e2) {

        }

        // Returns "" both for a null Throwable and when capturing fails, so callers cannot tell
        // the two apart from the result.
        return "";
    }

    /**
     * 문자열들을 다른 문자열로 연결해서 하나의 문자열로 만들어줍니다.
     * 예를 들어 [abc, def, ghi, jkl] 리스트를 &(ampersand) 기호로 연결하기 위해서 사용한다면
     * 결과는 abc&def&ghi&jkl 을 리턴해줍니다.
     */
    public static String JoinString(Collection<?> coll, String separator) {
        StringBuilder strBuilder = new StringBuilder();

        // An empty collection gives "". A null element is appended as "null" by
        // StringBuilder.append(Object), and the separator goes only between elements, never after
        // the last.
        Iterator<?> it = coll.iterator();

        while (it.hasNext()) {
            Object str = it.next();

            strBuilder.append(str);

            if (it.hasNext()) {
                strBuilder.append(separator);
            } else {
                break;
            }
        }

        return strBuilder.toString();
    }


    /**
     * dp 값을 현재 기기의 픽셀 값으로 변환합니다.
     */

    public static int DPtoPx(float dp) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
        return (int) (dp * mApp.getResources().getDisplayMetrics().density + 0.5);
    }

    public static String getString(int resId) {
        return mApp.getString(resId);
    }

    /**
     * DPtoPx의 반대로 현재 기기의 픽셀 값을 dp 값으로 변환합니다.
     */

    public static float pxToDp(int px) {
        // No rounding is done: 45 px at density 1.5 gives 30.0 dp.
        return px / mApp.getResources().getDisplayMetrics().density;

    }

    public static DisplayMetrics getDisplayMetrics() {
        return mApp.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    @Deprecated
    public static void initSpecificResource(String language, boolean useHDPIResource) {
        Resources resources = mApp.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();

        if (!TextUtils.isEmpty(language)) {
            // Only the language changes; the current country and variant are kept, so language
            // "en" on a ko_KR locale gives en_KR.
            config.locale = new Locale(language, config.locale.getCountry(), config.locale.getVariant());
        }

        // Applies only when the screenLayout size bits are below XLARGE. The size field is cleared
        // with the inverted mask and XLARGE is ORed in, leaving the other layout bits unchanged.
        if (useHDPIResource == true && ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
            config.screenLayout = (config.screenLayout & (~Configuration.SCREENLAYOUT_SIZE_MASK)) | Configuration.SCREENLAYOUT_SIZE_XLARGE;
            dm.density = 1.0f;        // Force MDPI resources to be used
            // DENSITY_DEFAULT is 160 dpi, the baseline where one dp is one px; after this, DPtoPx
            // and pxToDp work with density 1.0, so dp and px values come out equal.
            dm.densityDpi = DisplayMetrics.DENSITY_DEFAULT;
            dm.scaledDensity = 1.0f;
        }

        // The changed locale, layout and density take effect on the app's Resources only through
        // this call.
        resources.updateConfiguration(config, dm);
    }


    public static View getRootViewFromActivity(Activity activity) {
        if (activity != null) {
            try {
                // Returns the content container that holds the layout set with setContentView, not
                // the decor view itself; any exception along the way yields null.
                return activity.getWindow().getDecorView().findViewById(android.R.id.content);

            } catch (Exception e) {

            }
        }

        return null;
    }


    public static void setActivityForceSoftWareRendering(Activity activity) {
        View view = getRootViewFromActivity(activity);

        if (view != null) {
            setViewForceSoftWareRendering(view);
        }
    }

    @SuppressLint("NewApi")
    public static void setViewForceSoftWareRendering(View view) {
        // Layer types do not exist below Honeycomb, so there the call is skipped and the view is
        // left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @SuppressLint("NewApi")
    public static RenderingType getRenderingType(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (view.getLayerType() == View.LAYER_TYPE_HARDWARE) {
                return RenderingType.Hardware;
            } else if (view.getLayerType() == View.LAYER_TYPE_SOFTWARE) {
                return RenderingType.Sofeware;
            }
        }

        return RenderingType.Unknown;
    }


    /**
     * 현재 동작하는 앱이 디버그 모드인지 판단합니다.
     */
    public static boolean isDebugMode() {
        boolean retValue = false;

        try {
            // FLAG_DEBUGGABLE mirrors the manifest's debuggable attribute; a null mApp throws
            // inside the try, and the result stays false.
            retValue = (0 != (mApp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception ex) {
        }

        return retValue;
    }

    /**
     * 모든 Android TV는 FEATURE_LEANBACK 특성을 포함하고 있으며
     * builtin 셋톱일 수도 있고 HDMI Stick의 형태일 수도 있습니다.
     * 이 함수가 true를 리턴한다면 실제 TV는 아니지만 TV기능을 동작시키는
     * 디바이스(이를 Android TV 모드라 지칭함)가 사용되는 것을 나타냅니다.
     * api 21(안드로이드 5.0 이상) 미만인 경우엔 전부 false를 리턴합니다.
     */
    public static boolean isAndroidTVMode() {
        boolean resultValue = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This string is the value of PackageManager.FEATURE_LEANBACK.
            resultValue = mApp.getPackageManager().hasSystemFeature("android.software.leanback");
        }

        return resultValue;
    }
}
