/*
 * Lazily created singleton holding the current activity, the permission lists and the flags that
 * drive PermissionActivity. initPermissionList keeps only manifest-requested permissions that
 * appear in the required or optional string-array resources. The popup and optional-request flags
 * live in SharedPreferences, one file per key named after the key, and are read with defaults. The
 * force-finish flag is kept in memory only. setActivity must be called before list loading, locale
 * checks or pref access.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PermissionManager {
    /**
     * Language codes that allow the popup, compared against the lowercase locale language.
     */
    public static String[] LanguageSet = { "ko" };

    private static final String SHOW_PERMISSION_DIALOG = "SHOW_PERMISSION_DIALOG";
    private static final String SKIP_OPTIONAL_REQUEST = "SKIP_OPTIONAL_REQUEST";
    private static final String REQUEST_OPTIONAL_PERMISSIONS_ONCE_AFTER_PERMISSION_DIALOG = "REQUEST_OPTIONAL_PERMISSIONS_ONCE_AFTER_PERMISSION_DIALOG";

    private static PermissionManager mInst = null;

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static PermissionManager inst() {
        if (mInst == null) {
            mInst = new PermissionManager();
        }
        return mInst;
    }

    private Activity mActivity = null;

    private List<String> mRequiredPermissions;
    private List<String> mOptionalPermissions;

    public boolean mForceFinish = false;

    public void setActivity(Activity activity){
        this.mActivity = activity;
    }

    /**
     * If the package lookup throws, the lists keep their previous values, which are null on the
     * first load.
     */
    public void initPermissionList(){
        PackageManager packageManager = mActivity.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(mActivity.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            String[] permissions = null;
            if(info != null)
                permissions = info.requestedPermissions;

            String[] required = mActivity.getResources().getStringArray(R.array.permission_required);
            String[] optional = mActivity.getResources().getStringArray(R.array.permission_optional);

            mRequiredPermissions = new ArrayList<>();
            mOptionalPermissions = new ArrayList<>();
            // 매니페스트에 선언된 권한이 없으면 requestedPermissions 는 null
            if(permissions != null) {
                for(String p : permissions){
                    if(Arrays.asList(required).contains(p)){
                        mRequiredPermissions.add(p);
                    } else if(Arrays.asList(optional).contains(p)){
                        mOptionalPermissions.add(p);
                    }
                }
            }
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public List<String> getRequiredPermissions(){
        return mRequiredPermissions;
    }
    public List<String> getOptionalPermissions(){
        return mOptionalPermissions;
    }

    /**
     * Default true until a success status turns it off.
     */
    public boolean showPermissonDialog() {
        return PermissionManager.inst().getPrefBoolean(SHOW_PERMISSION_DIALOG, true);
    }
    public void setShowPermissonDialog(boolean isShow) {
        PermissionManager.inst().setPrefBoolean(SHOW_PERMISSION_DIALOG, isShow);
        // Turning the popup off also makes later passes with no required permissions request
        // optional ones.
        if(!isShow)
            PermissionManager.inst().setPrefBoolean(SKIP_OPTIONAL_REQUEST, false);
    }

    public void setRequestOptionalPermissionsOnceAfterPermissionDialog(boolean request){
        PermissionManager.inst().setPrefBoolean(REQUEST_OPTIONAL_PERMISSIONS_ONCE_AFTER_PERMISSION_DIALOG, request);
    }
    public boolean shouldRequestOptionalPermissionsOnceAfterPermissionDialog(){
        return PermissionManager.inst().getPrefBoolean(REQUEST_OPTIONAL_PERMISSIONS_ONCE_AFTER_PERMISSION_DIALOG, false);
    }

    /**
     * Default true, so optional permissions are skipped until this pref changes.
     */
    public boolean skipOptionalRequest(){return PermissionManager.inst().getPrefBoolean(SKIP_OPTIONAL_REQUEST, true);}
    public void setSkipOptionalRequest(boolean skip){PermissionManager.inst().setPrefBoolean(SKIP_OPTIONAL_REQUEST, skip);}

    /**
     * Lives only on the instance, so it is false again in a new process until set.
     */
    public boolean forceFinishFailRequest() {
        return mForceFinish;
    }
    public void setForceFinishFailRequest(boolean finish) {
        mForceFinish = finish;
    }

    /**
     * Runtime permission requests exist from API 23.
     */
    public boolean availableOSVersion() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    private String getCurrentLocale() {
        Locale locale;

        // Configuration.getLocales exists from API 24; before that the single locale field is
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = mActivity.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = mActivity.getResources().getConfiguration().locale;
        }

        return locale.getLanguage().toLowerCase(Locale.US);
    }

    public boolean checkLanguage(){
        boolean result = false;

        List<String> languages = Arrays.asList(LanguageSet);
        if(languages.contains(getCurrentLocale()))
            result = true;

        return result;
    }

    /**
     * Returns defValue when no activity is set. PermissionActivity also uses permission names as
     * keys here, one file per permission.
     */
    public boolean getPrefBoolean(String key, boolean defValue){
        boolean retValue = defValue;
        if(mActivity == null) return retValue;
        SharedPreferences pref = mActivity.getSharedPreferences(key, Context.MODE_PRIVATE);
        if(pref == null) return retValue;
        retValue = pref.getBoolean(key, defValue);
        return retValue;
    }

    public void setPrefBoolean(String key, boolean data){
        if(mActivity == null) return;
        SharedPreferences pref = mActivity.getSharedPreferences(key, Context.MODE_PRIVATE);
        if(pref == null) return;
        SharedPreferences.Editor prefEditor = pref.edit();
        if(prefEditor == null) return;
        prefEditor.putBoolean(key, data);
        // apply() writes to disk in the background, but the new value is readable at once.
        prefEditor.apply();
    }
}
