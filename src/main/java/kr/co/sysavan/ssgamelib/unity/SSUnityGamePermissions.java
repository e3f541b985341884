/*
 * A lazily created singleton that decides whether to show a permission popup for a Unity caller
 * and reports back when it is done. The caller first stores an activity, a callback handler and a
 * listener name through the setters. showPermissionDialog then gives the activity to
 * PermissionManager and rebuilds its permission list. Either it skips the popup, or it shows one
 * that only its button can close. In both cases the handler's CallFunc receives the stored
 * listener name with "OnClosePermissionDialog".
 */
package kr.co.sysavan.ssgamelib.unity;

import android.app.Activity;
import android.view.View;

import kr.co.sysavan.sspermission.PermissionManager;
import kr.co.sysavan.sspermission.PermissionPopupDialog;

public class SSUnityGamePermissions {

    private static SSUnityGamePermissions mInst;
    private String mUnityListener = null;
    private PermissionPopupDialog mPermissionDialog;
    private SSUnityCBHandler mUnityCBHandler = null;

    private Activity mAct = null;

    public static SSUnityGamePermissions sharedInstance()
    {
        if ( mInst == null )
        {
            mInst = new SSUnityGamePermissions();
        }

        return mInst;
    }

    public void setUnityCBHandler(SSUnityCBHandler handler)
    {
        mUnityCBHandler = handler;
    }

    public void setUnityListener(String listener)
    {
        mUnityListener = listener;
    }

    public void setActivity(Activity act)
    {
        mAct = act;
    }

    public void showPermissionDialog()
    {
        PermissionManager.inst().setActivity( mAct );
        PermissionManager.inst().initPermissionList();
        // Skipped when PermissionManager reports either check as false; the close callback still
        // fires, so the caller sees the same completion signal either way.
        if ( !PermissionManager.inst().checkLanguage() || !PermissionManager.inst().showPermissonDialog() ) {
            if (mUnityCBHandler != null) {
                mUnityCBHandler.CallFunc(mUnityListener, "OnClosePermissionDialog", "");
            }
            return;
        }

        mPermissionDialog = new PermissionPopupDialog( mAct, new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Clears the manager's show flag before dismissing.
                PermissionManager.inst().setShowPermissonDialog( false );
                mPermissionDialog.dismiss();

                if (mUnityCBHandler != null) {
                    mUnityCBHandler.CallFunc(mUnityListener, "OnClosePermissionDialog", "");
                }
            }
        } );

        // Non-cancelable, so the back key cannot close it without running the click listener and
        // its callback.
        mPermissionDialog.setCancelable( false );
        mPermissionDialog.show();
    }
}
