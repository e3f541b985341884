/*
 * Opens a coupon-registration web page for the current player or device and relays the
 * registration result back to the game. setActivity and setQueueMessage must be called before a
 * page is shown. showRegisterPage builds a CouponRequest, attaches the shared listener and posts
 * the launch through mHandler. The listener passes results through the queue message, to the Unity
 * handler if one is set and otherwise to the native callback.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import kr.co.sysavan.sscoupon.SSCouponWebView;
import kr.co.sysavan.sscoupon.CouponWebViewLauncher;
import kr.co.sysavan.sscoupon.CouponListener;
import kr.co.sysavan.sscoupon.CouponRequest;
import kr.co.sysavan.sscoupon.CouponWebViewLauncher.CouponResult;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SSUDID;

import org.json.JSONException;
import org.json.JSONObject;

public class SSGameCoupon {
    public interface SSGameCouponQueueMessage extends CommonGLQueueMessage {

    }

    public interface SSGameCouponUnityHandler {
        public void onClosed();

        public void onCouponRegister(boolean isSuccess, String message);
    }

    /**
     * A no-arg Handler binds to the looper of the thread that initializes this class; it is only
     * used as a post target, and messages get default handling.
     */
    static Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }

    };

    private static Activity mAct = null;
    private static CommonGLQueueMessage mQueueMessage = null;
    private static SSGameCouponUnityHandler mUnityHandler = null;
    /**
     * One listener is shared by every request. onClose calls the Unity handler directly, while
     * register results go through mQueueMessage, which must be non-null by the time a result
     * arrives.
     */
    private static CouponListener mCouponListener = new CouponListener() {

        @Override
        public void onClose() {
            if (mUnityHandler != null) {
                mUnityHandler.onClosed();
            }
        }

        @Override
        public boolean onRegisterFailed(SSCouponWebView view, String url, String serverMessage) {

            mQueueMessage.run(new Runnable() {
                @Override
                public void run() {
                    if (mUnityHandler != null) {
                        mUnityHandler.onCouponRegister(false, "");
                    } else {
                        onSSGameCouponRegister(false, "");
                    }
                }
            });

            return false;
        }

        @Override
        public boolean onRegisterSucceeded(SSCouponWebView view, CouponResult result, String url) {

            // Copied into a final local so the Runnable can capture it.
            final String couponCode = result.couponCode;
            mQueueMessage.run(new Runnable() {
                @Override
                public void run() {
                    if (mUnityHandler != null) {
                        mUnityHandler.onCouponRegister(true, couponCode);
                    } else {
                        onSSGameCouponRegister(true, couponCode);
                    }
                }
            });

            return false;
        }
    };

    /**
     * Implemented in native code; called only when no Unity handler is set.
     */
    public static native void onSSGameCouponRegister(boolean isSuccess, String message);

    public static void setActivity(Activity act) {
        mAct = act;
    }

    public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
        mQueueMessage = queueMessage;
    }

    public static void setUnityHandler(SSGameCouponUnityHandler handler) {
        mUnityHandler = handler;
    }

    public static void showRegisterPage(String appId, String... killerCondition) {
        String uid = SSGameIServiceAPI.getPlayerName();

        final CouponRequest request = new CouponRequest();
        request.setBaseUrl("https://coupon.example/webview/v1/").setSite("sysavan");
        // When no player name is available the device identifier is sent instead, so exactly one
        // of user id or device id is set.
        if (uid == null) {
            request.setDeviceId(SSUDID.getSSUDID(mAct));
        } else {
            request.setUserId(uid);
        }

        request.putOption("auto", "auto");
        request.putOption("overview", "true");
        request.putOption("overwriteuseragent", "false");

        request.setListener(mCouponListener);

        // Pairs of varargs become key/value entries; a trailing unpaired key is ignored
        JSONObject condition = new JSONObject();
        try {
            // Example: ("a","1","b") gives {"a":"1"}. The second bound alone is what stops the
            // loop from reading past the end.
            for (int i = 0; i < killerCondition.length && i + 1 < killerCondition.length; i += 2) {
                condition.put(killerCondition[i], killerCondition[i + 1]);
            }
        } catch (JSONException e) {
        }
        // Always sent; it is "{}" when no pairs are given.
        request.putOption("condition", condition.toString());

        // mAct is read when the runnable runs, not when it is posted, so it must be set by then.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CouponWebViewLauncher.launch(mAct, request);
            }
        });
    }

    /**
     * Builds the same request as showRegisterPage and adds a tz_offset option, passing timeZone
     * through unchanged.
     */
    public static void showRegisterPageWithTimeZone(String appId, String timeZone, String... killerCondition) {
        String uid = SSGameIServiceAPI.getPlayerName();

        final CouponRequest request = new CouponRequest();
        request.setBaseUrl("https://coupon.example/webview/v1/").setSite("sysavan");
        if (uid == null) {
            request.setDeviceId(SSUDID.getSSUDID(mAct));
        } else {
            request.setUserId(uid);
        }

        request.putOption("auto", "auto");
        request.putOption("overview", "true");
        request.putOption("overwriteuseragent", "false");

        request.setListener(mCouponListener);

        JSONObject condition = new JSONObject();
        try {
            // Pairs are built the same way as above: an odd trailing key is dropped.
            for (int i = 0; i < killerCondition.length && i + 1 < killerCondition.length; i += 2) {
                condition.put(killerCondition[i], killerCondition[i + 1]);
            }
        } catch (JSONException e) {
        }
        request.putOption("condition", condition.toString());
        request.putOption("tz_offset", timeZone);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CouponWebViewLauncher.launch(mAct, request);
            }
        });
    }
}
