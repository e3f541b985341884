/*
 * Bridges a Unity game to the SSGamePatcher patch library through one lazily created shared
 * instance. On creation it registers a patcher callback handler that turns each patcher event into
 * a named call on SSUnityCBHandler, passing the stored listener name and a string argument. The
 * remaining public methods pass Unity requests straight to SSGamePatcher static calls. Callbacks
 * only reach Unity after setUnityCBHandler, and the memory query needs setActivity first.
 */
package kr.co.sysavan.ssgamelib.unity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import kr.co.sysavan.SSGamePatcher;

import org.json.JSONException;
import org.json.JSONObject;

public class SSUnityGamePatcher {
    /**
     * Set on the first sharedInstance call and reused afterwards.
     */
    private static SSUnityGamePatcher mInst;
    /**
     * Both start null; every callback checks the handler for null, so events that arrive before
     * setUnityCBHandler are dropped.
     */
    private String mUnityListener = null;
    private SSUnityCBHandler mUnityCBHandler = null;

    private Activity mAct = null;

    public static SSUnityGamePatcher sharedInstance()
    {
        if ( mInst == null )
        {
            mInst = new SSUnityGamePatcher();
            // Runs only when the instance is first built, so the patcher callback handler is
            // registered once.
            mInst.initHandler();
        }

        return mInst;
    }

    void initHandler()
    {
        // Unity mode is turned on at registration, and initPatcher turns it on again after
        // starting the patcher.
        SSGamePatcher.setUnityMode( true );
        SSGamePatcher.setUnityHandler( new SSGamePatcher.SSGamePatcherUnityHandler() {
            @Override
            public void onUnityPatchComplete() {
                // A status of "100" is sent before the completion event, so the listener's
                // progress ends at 100 even when the last reported status was lower.
                if (mUnityCBHandler != null) {
                    mUnityCBHandler.CallFunc(mUnityListener, "onSSPatcherDownloadStatus", "100");
                }

                if ( mUnityCBHandler != null )
                {
                    mUnityCBHandler.CallFunc( mUnityListener, "onSSPatcherPatchComplete", "" );
                }
            }

            @Override
            public void onUnityNotiDownloadStatus(int cur, int max) {
                // Percent as a float: cur 3, max 4 gives 75.0, sent as "75.0"; a max of 0 or below
                // divides by 1, so cur 5 gives 500.0.
                float progress = (float)cur / ((max > 0 ) ? max : 1) * 100.0f;
                String percent = String.valueOf(progress);

                if (mUnityCBHandler != null)
                {
                    mUnityCBHandler.CallFunc(mUnityListener, "onSSPatcherDownloadStatus", percent);
                }
            }

            @Override
            public void onUnityFirstTimeAppInstall() {
                if ( mUnityCBHandler != null )
                {
                    mUnityCBHandler.CallFunc( mUnityListener, "onSSPatcherFirstTimeAppInstall", "" );
                }
            }

            @Override
            public void onUnityEventPopupClosed(boolean anyEventClicked ) {
                // The boolean is sent to Unity as "1" or "0".
                String param = anyEventClicked ? "1" : "0";
                if ( mUnityCBHandler != null )
                {
                    mUnityCBHandler.CallFunc( mUnityListener, "onSSPatcherEventPopupClosed", param );
                }
            }

            @Override
            public void onUnityCheckToBeUpdatedFileUnity(String jsonStr) {

                if ( mUnityCBHandler != null )
                {
                    mUnityCBHandler.CallFunc( mUnityListener, "onSSPatcherCheckToBeUpdatedFileUnity", jsonStr );
                }
            }
        } );
    }

    public void setUnityCBHandler(SSUnityCBHandler handler)
    {
        mUnityCBHandler = handler;
    }

    public void setUnityListener(String listener)
    {
        mUnityListener = listener;
    }

    /**
     * Expects a JSON object with string keys cmsId and appId; a missing key becomes an empty
     * string, and text that is not a JSON object only logs the error and leaves the patcher
     * unstarted.
     */
    public void initPatcher(String jsonParam)
    {
        try {
            JSONObject json = new JSONObject( jsonParam );

            String cmsId = json.optString("cmsId", "");
            String appId = json.optString("appId", "");

            SSGamePatcher.initPatcher(cmsId, appId);
            SSGamePatcher.setUnityMode( true );
        } catch ( JSONException e ) {
            Log.e("SSGAMELIB", "initPatcher: the patcher is not started, bad parameters: " + jsonParam, e);
        }
    }

    public boolean isPatchFileExist(String url)
    {
        return SSGamePatcher.isPatchFileExist( url );
    }

    public String getPatchFilePath(String url)
    {
        return SSGamePatcher.getPatchFilePath(url);
    }

    public String getTextDataFromUrl(String url)
    {
        return SSGamePatcher.getTextDataFromUrl(url);
    }

    public String getListConfig()
    {
        return SSGamePatcher.getListConfig();
    }

    public void showEvents()
    {
        SSGamePatcher.showEvents();
    }

    public String calcMD5(String filename)
    {
        return SSGamePatcher.calcMD5(filename);
    }

    public void setUnityMode(boolean bUnity)
    {
        SSGamePatcher.setUnityMode(bUnity);
    }

    public void resumeCheckToBeUpdatedFile(String param)
    {
        SSGamePatcher.resumeCheckToBeUpdatedFile(param);
    }

    public void setActivity(Activity act)
    {
        mAct = act;
    }

    public long HWUtilsGetAvailableMem()
    {
        // Needs setActivity to have been called, since mAct starts null.
        ActivityManager activityManager = (ActivityManager)mAct.getSystemService( Context.ACTIVITY_SERVICE );
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo( info );
        // Memory left above the system's low-memory threshold, clamped at zero: availMem 500 MB
        // with threshold 600 MB returns 0.
        long availableMemory = info.availMem-info.threshold;
        return Math.max( availableMemory, 0 );
    }
}
