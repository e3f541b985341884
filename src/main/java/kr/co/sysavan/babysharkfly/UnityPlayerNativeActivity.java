/*
 * Hosts the Unity player as the app's launch activity and wires a family of game service helpers
 * to it. onCreate sets the title, orientation and theme before the base class creates its views,
 * then runs initSdks and initUnityHandlers in that order. initSdks hands this activity and its
 * Application to each helper and gives most of them a queue callback that runs their tasks through
 * runOnUiThread. initUnityHandlers gives the Unity-facing singletons one shared callback that
 * forwards their results into the Unity scene. A storage permission flow uses request code 1001:
 * requestStoragePermission starts it, and onRequestPermissionsResult shows a blocking dialog on
 * denial.
 */
package kr.co.sysavan.babysharkfly;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.ref.WeakReference;

import kr.co.sysavan.SSGameAppLaunch;
import kr.co.sysavan.SSGameBoard;
import kr.co.sysavan.SSGameContentProxy;
import kr.co.sysavan.SSGameCoupon;
import kr.co.sysavan.SSGameIAP;
import kr.co.sysavan.SSGameIServiceAPI;
import kr.co.sysavan.SSGameLocalPush;
import kr.co.sysavan.SSGameMsgBox;
import kr.co.sysavan.SSGamePatcher;
import kr.co.sysavan.SSGameProperty;
import kr.co.sysavan.SSGamePush;
import kr.co.sysavan.SSGameUtils;
import kr.co.sysavan.SSGameWebView;
import kr.co.sysavan.babysharkfly.googlemarket.R;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.unity.SSUnityCBHandler;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameBoard;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameCoupon;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameIAP;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameIServiceAPI;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameMsgBox;
import kr.co.sysavan.ssgamelib.unity.SSUnityGamePatcher;
import kr.co.sysavan.ssgamelib.unity.SSUnityGamePermissions;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameWebView;
import kr.co.sysavan.sspatcher.ActivityHolder;
import kr.co.sysavan.sspatcher.SSWebLog;
import kr.co.sysavan.sspush.SSPush;
import kr.co.sysavan.sspush.SSPushConfig;

public class UnityPlayerNativeActivity extends UnityPlayerActivity {

    public static long lastTimestamp = 0;
    /**
     * One shared instance is given to every Unity-side helper in initUnityHandlers; it passes the
     * GameObject name, method name and string message unchanged to UnityPlayer.UnitySendMessage,
     * which delivers the string to that method on that object in the running scene.
     */
    private static SSUnityCBHandler unityCallbackHandler = new SSUnityCBHandler() {
        @Override
        public void CallFunc(String objectName, String methodName, String message) {
            UnityPlayer.UnitySendMessage(objectName, methodName, message);
        }
    };
    /**
     * Held weakly so this static field does not keep a finished activity alive; initSdks replaces
     * it on every onCreate.
     */
    private static WeakReference<Activity> activityRef = null;
    private static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * App identifier passed both to the web log defaults and to the push configuration in
     * initSdks.
     */
    private String cmsId = "YOUR_APP_ID";

    /**
     * Returns true at once when the permission is already held; otherwise starts an asynchronous
     * request with code 1001 and returns false, and the user's answer arrives later in
     * onRequestPermissionsResult, which checks for that same code.
     */
    boolean requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
            return false;
        }
        return true;
    }

    /**
     * Each Unity-facing singleton gets the same callback; the patcher and permissions helpers also
     * need the activity itself. The last call only obtains the web view singleton so it exists
     * from this point, without giving it a callback.
     */
    void initUnityHandlers() {
        SSUnityGamePatcher.sharedInstance().setActivity(this);
        SSUnityGamePatcher.sharedInstance().setUnityCBHandler(unityCallbackHandler);
        SSUnityGameBoard.sharedInstance().setUnityCBHandler(unityCallbackHandler);
        SSUnityGameIServiceAPI.sharedInstance().setUnityCBHandler(unityCallbackHandler);
        SSUnityGameIAP.sharedInstance().setUnityCBHandler(unityCallbackHandler);
        SSUnityGameCoupon.sharedInstance().setUnityCBHandler(unityCallbackHandler);
        SSUnityGameMsgBox.sharedInstance().setUnityCBHandler(unityCallbackHandler);
        SSUnityGamePermissions.sharedInstance().setUnityCBHandler(unityCallbackHandler);
        SSUnityGamePermissions.sharedInstance().setActivity(this);
        SSUnityGameWebView.sharedInstance();
    }

    void initSdks() {
        // Both the weak reference and ActivityHolder are pointed at this instance, so helpers that
        // reach the activity through either see the current one after a re-creation.
        activityRef = new WeakReference<Activity>(this);
        ActivityHolder.setActivity(this);

        Application app = this.getApplication();

        SSWebLog.inst().setDefaultInfo(app, cmsId, this.getPackageName());
        SSWebLog.inst().setActionLogCntPerOnce(1);


        SSGamePatcher.setActivity(this);
        SSGamePatcher.setApplication(this.getApplication());
        // This is the pattern repeated for most helpers below: their work is handed to
        // runOnUiThread, which runs the task immediately when called on the UI thread and
        // otherwise posts it to the UI thread's queue.
        SSGamePatcher.setQueueMessage(new SSGamePatcher.SSGamePatcherQueueMessage() {
            @Override
            public void run(Runnable task) {
                runOnUiThread(task);
            }
        });

        SSGameContentProxy.setApplication(this.getApplication());
        SSGameContentProxy.setQueueMessage(new SSGameContentProxy.SSGameContentProxyQueueMessage() {
            public void run(Runnable task) {
                runOnUiThread(task);
            }
        });

        SSGameProperty.setApplication(this.getApplication());
        SSGameProperty.setEncryptMode(true);

        SSGameAppLaunch.setApplication(this.getApplication());
        SSGameAppLaunch.setQueueMessage(new SSGameAppLaunch.SSGameAppLaunchQueueMessage() {
            public void run(Runnable task) {
                runOnUiThread(task);
            }
        });

        SSGameUtils.setApplication(this.getApplication());
        SSGameUtils.setActivity(this);

        SSGameLocalPush.setApplication(this.getApplication());

        // The push config is built from cmsId and completed (remote push enabled, small icon set)
        // before initializeSSPush receives it, so initialization sees the final settings.
        SSPushConfig pushConfig = SSPushConfig.createDefaultConfig_FCM(this, cmsId);
        SSPush.setRemotePushNotiEnabled(this, true);
        pushConfig.setSmallPushIcon(R.drawable.app_small_icon, 1734047);
        SSPush.initializeSSPush(pushConfig);

        SSGamePush.setApplication(this.getApplication());
        // The badge count is reset to zero on every creation of this activity.
        SSGamePush.setBadgeCnt(0);

        SSGameIAP.setApplication(this.getApplication());
        SSGameIAP.setActivity(this);

        // The IAP helper is initialized with its key string before its UI queue callback is
        // registered.
        SSGameIAP.initIAP("YOUR_IAP_PUBLIC_KEY");
        SSGameIAP.setQueueMessage(new CommonGLQueueMessage() {
            @Override
            public void run(Runnable task) {
                runOnUiThread(task);
            }
        });

        SSGameIServiceAPI.setActivity(this);
        SSGameIServiceAPI.setQueueMessage(new CommonGLQueueMessage() {
            @Override
            public void run(Runnable task) {
                runOnUiThread(task);
            }
        });


        SSGameWebView.setActivity(this);
        SSGameWebView.setQueueMessage(new CommonGLQueueMessage() {
            public void run(Runnable task) {
                runOnUiThread(task);
            }
        });

        SSGameCoupon.setActivity(this);
        SSGameCoupon.setQueueMessage(new CommonGLQueueMessage() {
            public void run(Runnable task) {
                runOnUiThread(task);
            }
        });

        SSGameBoard.setActivity(this);
        SSGameBoard.setQueueMessage(new CommonGLQueueMessage() {
            public void run(Runnable task) {
                runOnUiThread(task);
            }
        });

        SSGameMsgBox.setActivity(this);
        SSGameMsgBox.setQueueMessage(new SSGameMsgBox.SSGameMsgBoxQueueMessage() {
            public void run(Runnable task) {
                runOnUiThread(task);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A window feature has to be requested before any content view is set, so this runs before
        // super.onCreate, which creates the player's views.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final int currentapiVersion = Build.VERSION.SDK_INT;
        // With GINGERBREAD = 9 and JELLY_BEAN_MR2 = 18, levels 9 to 17 get sensor landscape and
        // levels below 9 get fixed landscape. On level 18 and above no call is made, so the
        // orientation from the manifest stands; for example SDK 16 takes the first branch and SDK
        // 30 takes neither.
        if (currentapiVersion >= Build.VERSION_CODES.GINGERBREAD && currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else if (currentapiVersion < Build.VERSION_CODES.GINGERBREAD)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);


        // The theme is set before super.onCreate so the views created there are inflated with it.
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);

        // Helpers are registered only after the base class has created the player, and the Unity
        // handlers after the SDK helpers.
        initSdks();
        initUnityHandlers();

        Window window = getWindow();
        window.takeSurface(null);
        // Asks for an opaque 24-bit surface format, and keeps the layout from resizing or panning
        // when the soft keyboard opens.
        window.setFormat(PixelFormat.RGB_888);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the storage request code is handled. success stays true only if every entry is
        // PERMISSION_GRANTED: [GRANTED, DENIED] gives false. An empty result array leaves it true,
        // so no dialog is shown.
        if (requestCode == 1001) {
            boolean success = true;
            for (int i : grantResults) {
                success = success && (i == PackageManager.PERMISSION_GRANTED);
            }
            if (!success) {
                // True when the user denied but may still be asked again; false once further
                // prompts are suppressed, in which case the permission can only be granted from
                // the system settings screen.
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                AlertDialog.Builder _builder = new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.permission_message))
                        .setNegativeButton(getResources().getString(R.string.quit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                // The positive button reads "retry" when asking again is possible and "setting"
                // otherwise, and its handler takes the matching path below.
                _builder = _builder.setPositiveButton(showRationale ? getResources().getString(R.string.retry) : getResources().getString(R.string.setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retrying starts the same 1001 request, so a second denial comes back
                        // here and shows the dialog again.
                        if (showRationale) {
                            UnityPlayerNativeActivity.this.requestStoragePermission();
                        }
                        else {
                            // Opens this package's app details screen in system settings, then
                            // finishes the activity right after launching it.
                            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                            startActivityForResult(i, 1001);
                            finish();
                        }
                    }
                });
                // Not cancelable, so the dialog can only be left through quit or the
                // retry/settings button.
                _builder.setCancelable(false);
                _builder.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // On API 19 (KITKAT) and above, when immersiveMode is set, systemUiFlags are written to
        // the decor view each time the window regains focus, because the system can reset them
        // while another window, such as a dialog, has focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus && immersiveMode)
            getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Same reapplication after a configuration change such as a rotation, under the same API
        // level and immersiveMode conditions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && immersiveMode)
            getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
    }

    /**
     * Flags written by onWindowFocusChanged and onConfigurationChanged; with the default of 0 and
     * immersiveMode false, neither method changes the system UI.
     */
    int systemUiFlags = 0;
    boolean immersiveMode = false;
    boolean storageChecked = false;

}
