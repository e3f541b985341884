/*
 * Wires the Android game libraries and their Unity wrappers to one UnityPlayerActivity. Initialize
 * stores the activity, configures the native libraries from manifest meta-data, then gives the
 * Unity wrappers a callback that forwards messages into Unity. Each library that queues work gets
 * an adapter that posts that work to the activity's UI thread. Everything here reads the stored
 * activity, so Initialize must run before anything else.
 */
package kr.co.sysavan.ssgamelib.unity;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import kr.co.sysavan.SSGameAppLaunch;
import kr.co.sysavan.SSGameBoard;
import kr.co.sysavan.SSGameCoupon;
import kr.co.sysavan.SSGameLocalPush;
import kr.co.sysavan.SSGameMsgBox;
import kr.co.sysavan.SSGamePatcher;
import kr.co.sysavan.SSGamePush;
import kr.co.sysavan.sspatcher.SSSharedAppContext;
import kr.co.sysavan.sspatcher.SSWebLog;
import kr.co.sysavan.sspush.SSPush;
import kr.co.sysavan.sspush.SSPushConfig;

public class SSUnityGameInitializer {
	private static UnityPlayerActivity sUnityAct = null;
	
	/**
	 * The activity must be stored first because both init steps and the meta-data helpers
	 * dereference it. The native libraries are set up before the Unity wrappers are given their
	 * handler.
	 */
	public static void Initialize(UnityPlayerActivity unityAct) {
		sUnityAct = unityAct;
		initGameLibs();
		initUnityGameLibs();
	}
	
	private static void initGameLibs() {
		SSSharedAppContext.initialize(sUnityAct);
		Application application = sUnityAct.getApplication();
		// A missing ssCmsId gives an empty string, which is still passed to the web log and the
		// FCM push config.
		String cmsId = getStringMetaData("ssCmsId");

		// SSGamePatcher
		SSGamePatcher.setActivity(sUnityAct);
		SSGamePatcher.setApplication(application);
		// Runs the patcher's queued actions on the activity's UI thread; the app launch, message
		// box, coupon and board libraries below get the same adapter.
		SSGamePatcher.setQueueMessage(new SSGamePatcher.SSGamePatcherQueueMessage() {
			@Override
			public void run(Runnable action) {
				sUnityAct.runOnUiThread(action);
			}
		});
		
		// SSWebLog
		SSWebLog.inst().setDefaultInfo(application, cmsId, sUnityAct.getPackageName());
		SSWebLog.inst().setActionLogCntPerOnce(1);
		
		// SSGameLocalPush
		SSGameLocalPush.setApplication(application);
		
		// SSGamePush
		String ssPushIcon = getStringMetaData("ssPushIcon");
		// Becomes 0xffffff when the key is absent or the lookup fails.
		int ssPushColor = getIntegerMetaData("ssPushColor");
		SSPushConfig sspcNoti = SSPushConfig.createDefaultConfig_FCM(sUnityAct, cmsId);
		// Looks up the icon by drawable name. getIdentifier returns 0 when no such resource
		// exists, for example when ssPushIcon is missing and the name is empty, so the
		// application's own icon is used instead.
		int icon = sUnityAct.getResources().getIdentifier(ssPushIcon, "drawable", sUnityAct.getPackageName());
		if (icon == 0) {
			icon = sUnityAct.getApplicationInfo().icon;
		}
		sspcNoti.setUseLargeAndSmallPushIconBoth(true);
		sspcNoti.setSmallPushIcon(icon, ssPushColor);
		sspcNoti.badgeEnable = true;
		SSPush.initializeSSPush(sspcNoti);
		SSGamePush.setApplication(application);
		// The badge count is reset to zero each time initialization runs.
		SSGamePush.setBadgeCnt(0);
		
		// SSGameAppLaunch
		SSGameAppLaunch.setApplication(application);
		SSGameAppLaunch.setQueueMessage(new SSGameAppLaunch.SSGameAppLaunchQueueMessage() {
			@Override
			public void run(Runnable action) {
				sUnityAct.runOnUiThread(action);
			}
		});
		
		// SSGameMsgBox
		SSGameMsgBox.setActivity(sUnityAct);
		SSGameMsgBox.setQueueMessage(new SSGameMsgBox.SSGameMsgBoxQueueMessage() {
			@Override
			public void run(Runnable action) {
				sUnityAct.runOnUiThread(action);
			}
		});
		
		// SSGameCoupon
		SSGameCoupon.setActivity(sUnityAct);
		SSGameCoupon.setQueueMessage(new SSGameCoupon.SSGameCouponQueueMessage() {
			@Override
			public void run(Runnable action) {
				sUnityAct.runOnUiThread(action);
			}
		});
		
		// SSGameBoard
		SSGameBoard.setActivity(sUnityAct);
		SSGameBoard.setQueueMessage(new SSGameBoard.SSGameBoardQueueMessage() {
			@Override
			public void run(Runnable action) {
				sUnityAct.runOnUiThread(action);
			}
		});
	}
	
	// 메타 데이터 검색

	private static String getStringMetaData(String key) {
		// Any failure leaves the empty default, including an unknown package or a manifest with no
		// meta-data bundle; errors are logged, not thrown.
		String value = "";
		Log.d("SSGAMELIB", "Retriving Key: " + key);
		try {
			String pkgName = sUnityAct.getPackageName();
			ApplicationInfo ai = sUnityAct.getPackageManager()
					.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			if (aBundle != null) value = aBundle.getString(key, value);
		} catch (Exception e) {
			Log.d("SSGAMELIB", "Caught non-fatal exception while retrieving ssvalue: " + e);
		}
		return value;
	}
		
	/**
	 * Works like getStringMetaData, but the fallback is 0xffffff instead of an empty string.
	 */
	private static int getIntegerMetaData(String key) {
		Log.d("SSGAMELIB", "Retriving Key: " + key);
		int value = 0xffffff;
		try {
			String pkgName = sUnityAct.getPackageName();
			ApplicationInfo ai = sUnityAct.getPackageManager()
					.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			if (aBundle != null) value = aBundle.getInt(key, value);
		} catch (Exception e) {
			Log.d("SSGAMELIB", "Caught non-fatal exception while retrieving ssvalue: " + e);
		}
		return value;
	}
	
	// Unity 관련 설정 진행
	
	private static SSUnityCBHandler mUnityHandler = new SSUnityCBHandler() {
		@Override
		public void CallFunc(String ObjectName, String MethodName, String Message) {
			UnityPlayer.UnitySendMessage(ObjectName, MethodName, Message);			
		}
	};
	
	/**
	 * The patcher and permissions wrappers also get the activity; the message box wrapper gets
	 * only the callback.
	 */
	private static void initUnityGameLibs() {
		// SSUnityGamePatcher
		SSUnityGamePatcher.sharedInstance().setActivity(sUnityAct);
		SSUnityGamePatcher.sharedInstance().setUnityCBHandler(mUnityHandler);
		// SSUnityGameMsgBox
		SSUnityGameMsgBox.sharedInstance().setUnityCBHandler(mUnityHandler);
		// SSUnityGamePermissions
		SSUnityGamePermissions.sharedInstance().setUnityCBHandler(mUnityHandler);
		SSUnityGamePermissions.sharedInstance().setActivity(sUnityAct);
	}
}
