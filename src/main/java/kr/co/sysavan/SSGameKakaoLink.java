/*
 * Shares app links through KakaoLink and story links through StoryLink, and recovers data handed
 * back when the app is launched from such a link. Static state holds the activity, a list of
 * per-platform meta entries, the story info map and the last launch data, and setActivity must run
 * before any link call. openAppLink stores the app data key in SSGameProperty and appends
 * key=value to each execute URL; checkAppLaunchData later reads the launch URI's query parameter
 * under that stored key. The message-box variant sends a message to mHandler, which shows a
 * confirm dialog whose OK button calls openAppLink.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import kr.co.sysavan.utils.StringUtils;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.KakaoLink;
import kr.co.sysavan.ssgamelib.StoryLink;

public class SSGameKakaoLink {
    public interface SSGameKakaoLinkQueueMessage extends CommonGLQueueMessage {

    }

    /**
     * Messages are decoded by turning msg.what back into a KakaoLinkAction through its ordinal, so
     * what must be 0 or 1; OpenAppLink has no case and is ignored.
     */
    static Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            KakaoLinkAction action = KakaoLinkAction.values()[msg.what];

            switch (action) {
                case OpenAppLinkWithMsgBox: {
                    Bundle extras = msg.getData();
                    openAppLinkWithMsgBoxInternal(
                            extras.getString("title"),
                            extras.getString("msg"),
                            extras.getString("appDataKey"),
                            extras.getString("appDataVal"),
                            extras.getString("msgBoxTitle"),
                            extras.getString("msgBoxMsg"),
                            extras.getString("msgBoxOkBtn"),
                            extras.getString("msgBoxCancelBtn")
                    );
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    private static Activity mAct = null;
    /**
     * One map per target platform, passed to KakaoLink as link metadata; entries build up until
     * clearMetaDatas is called.
     */
    private static ArrayList<Map<String, String>> mMetaInfoArray = new ArrayList<Map<String, String>>();
    /**
     * The image URL is stored as a one-element String array, while every other value is a plain
     * String.
     */
    private static Map<String, Object> mStoryUrlInfoAndroid = new Hashtable<String, Object>(1);

    /**
     * Stays non-null: it starts as "", and each later assignment either leaves it non-null or
     * replaces null with "".
     */
    private static String mAppLaunchData = "";

    /**
     * The order of these constants defines the message codes sent to mHandler, so reordering them
     * changes how queued messages are decoded.
     */
    enum KakaoLinkAction {
        OpenAppLink,
        OpenAppLinkWithMsgBox
    }

    public static void setActivity(Activity act) {
        mAct = act;
    }

    /**
     * Clearing first means each call fully replaces the previous story info; the executeurl
     * argument is stored under the key "type".
     */
    public static void setStoryUrlInfo(String title, String desc, String url, String executeurl) {
        mStoryUrlInfoAndroid.clear();
        mStoryUrlInfoAndroid.put("title",    title);
        mStoryUrlInfoAndroid.put("desc",     desc);
        mStoryUrlInfoAndroid.put("imageurl", new String[]{url});
        mStoryUrlInfoAndroid.put("type",     executeurl);
    }

    public static void clearMetaDatas() {
        mMetaInfoArray.clear();
    }

    /**
     * Entries are appended without any check for duplicates, so adding the same platform twice
     * sends two entries.
     */
    public static void addMetaData(String os, String devicetype, String installurl, String executeurl) {
        Map<String, String> info = new Hashtable<String, String>(1);
        info.put("os", os);
        info.put("devicetype", devicetype);
        info.put("installurl", installurl);
        info.put("executeurl", executeurl);
        mMetaInfoArray.add(info);
    }

    /**
     * Returns silently when the KakaoLink intent is not available. The metadata is built before
     * the version lookup, so the app data key is persisted even if the lookup then fails, and a
     * NameNotFoundException is only printed.
     */
    public static void openAppLink(String title, String msg, String appDataKey, String appDataVal) {
        KakaoLink link = KakaoLink.getLink(mAct.getApplicationContext());
        if (!link.isAvailableIntent()) {
            return;
        }

        ArrayList<Map<String, String>> metas = getMetaDataWithAppData(appDataKey, appDataVal);
        try {
            String packageName = mAct.getPackageName();
            PackageInfo packageInfo = mAct.getPackageManager().getPackageInfo(mAct.getPackageName(), 0);
            String appVersion = packageInfo.versionName;
            link.openKakaoAppLink(mAct, "http://link.kakao.com", msg, packageName, appVersion, title, "UTF-8", metas);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the story info set by setStoryUrlInfo; if the package lookup fails, the link is not
     * opened and no error is reported.
     */
    public static void openStoryLink(String title, String msg) {
        StoryLink link = StoryLink.getLink(mAct.getApplicationContext());
        if (!link.isAvailableIntent()) {
            return;
        }

        try {
            String packageName = mAct.getPackageName();
            PackageInfo packageInfo = mAct.getPackageManager().getPackageInfo(mAct.getPackageName(), 0);
            String appVersion = packageInfo.versionName;
            link.openKakaoLink(mAct, title, packageName, appVersion, msg, "UTF-8", mStoryUrlInfoAndroid);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    public static boolean getIsInstalled() {
        KakaoLink link = KakaoLink.getLink(mAct.getApplicationContext());

        return link.isAvailableIntent();
    }

    public static boolean getIsStoryInstalled() {
        StoryLink link = StoryLink.getLink(mAct.getApplicationContext());

        return link.isAvailableIntent();
    }

    /**
     * The arguments are packed into a Bundle under fixed keys, which must match the keys read back
     * in handleMessage, and the dialog is then built on mHandler's thread.
     */
    public static void openAppLinkWithMsgBox(String title, String msg, String appDataKey, String appDataVal, String msgBoxTitle, String msgBoxMsg, String msgBoxOkBtn, String msgBoxCancelBtn) {
        Message msg2 = new Message();

        msg2.what = KakaoLinkAction.OpenAppLinkWithMsgBox.ordinal();
        Bundle extras = new Bundle();
        extras.putString("title", title);
        extras.putString("msg", msg);
        extras.putString("appDataKey", appDataKey);
        extras.putString("appDataVal", appDataVal);
        extras.putString("msgBoxTitle", msgBoxTitle);
        extras.putString("msgBoxMsg", msgBoxMsg);
        extras.putString("msgBoxOkBtn", msgBoxOkBtn);
        extras.putString("msgBoxCancelBtn", msgBoxCancelBtn);
        msg2.setData(extras);

        mHandler.sendMessage(msg2);
    }

    /**
     * Availability is checked before the dialog is shown, so no prompt appears when the link
     * cannot open. The cancel button has no listener and only dismisses the dialog.
     */
    private static void openAppLinkWithMsgBoxInternal(final String title, final String msg, final String appDataKey, final String appDataVal, String msgBoxTitle, String msgBoxMsg, String msgBoxOkBtn, String msgBoxCancelBtn) {

        KakaoLink link = KakaoLink.getLink(mAct.getApplicationContext());
        if (!link.isAvailableIntent()) {
            return;
        }

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppLink(title, msg, appDataKey, appDataVal);
            }
        };
        new AlertDialog.Builder(mAct).setTitle(msgBoxTitle).setMessage(msgBoxMsg).setPositiveButton(msgBoxOkBtn, okListener).setNegativeButton(msgBoxCancelBtn, null).show();
    }

    /**
     * The SSGameProperty key under which the last app data key is persisted across launches.
     */
    private static final String LatestAppDataKey = "ssgamekakaolink_appdata";

    private static ArrayList<Map<String, String>> getMetaDataWithAppData(String appDataKey, String appDataVal) {

        SSGameProperty.setString(LatestAppDataKey, appDataKey);

        if (StringUtils.isEmpty(appDataKey)) {
            return mMetaInfoArray;
        }
        if (mMetaInfoArray.isEmpty()) {
            return mMetaInfoArray;
        }

        // Copy each entry, appending the app data as a query parameter to the execute URL
        ArrayList<Map<String, String>> info2 = new ArrayList<Map<String, String>>();
        for (Map<String, String> src : mMetaInfoArray) {
            Map<String, String> info = new Hashtable<String, String>(1);
            info.put("os", src.get("os"));
            info.put("devicetype", src.get("devicetype"));
            info.put("installurl", src.get("installurl"));
            info.put("executeurl", src.get("executeurl") + (src.get("executeurl").contains("?") ? "&" : "?") + appDataKey + "=" + Uri.encode(appDataVal));
            info2.add(info);
        }

        return info2;
    }

    /**
     * With no stored key the result is "", and a launch URI that lacks the parameter also gives
     * "", so getAppLaunchData never sees null from here.
     */
    public static void checkAppLaunchData(String paramsString) {
        if(StringUtils.isEmpty(paramsString)) {
            return;
        }

        Uri uri = Uri.parse(paramsString);
        String appDataKey = SSGameProperty.getString(LatestAppDataKey,"");
        mAppLaunchData = StringUtils.isEmpty(appDataKey) ? "" : uri.getQueryParameter(appDataKey);
        if (mAppLaunchData == null) {
            mAppLaunchData = "";
        }
    }

    /**
     * Clearing the persisted key as well means later launches are not matched against a key from
     * an earlier share.
     */
    public static void clearAppLaunchData() {
        SSGameProperty.setString(LatestAppDataKey, "");
        mAppLaunchData = "";
    }

    public static String getAppLaunchData() {
        return mAppLaunchData;
    }

}
