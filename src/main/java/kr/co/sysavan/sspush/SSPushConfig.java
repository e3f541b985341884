/*
 * Builds the push setup for one app. Each static factory picks a push provider, stores any
 * provider keys and calls the private constructor. The constructor finds the app's launch activity
 * class name and reads the default notification icon and color from the manifest meta-data. The
 * fluent setters change icon and display options and return the same instance so calls can be
 * chained. applyToSSPushPref then passes the launch class, icon ids, color and badge flags to
 * SSPush, and resets the badge count when badges are off.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspush.SSPush.PushServiceProvider;

public class SSPushConfig {
	public String launchClassName = "";
	public int iconResValue = 0;
	public int iconCircleResValue = 0;
	/**
	 * Opaque ARGB fallback color, kept when the manifest gives no color value.
	 */
	public int iconCircleColorValue = 0xff9e9e9e;
	public boolean badgeEnable = false;
	public boolean useLargeAndSmallIconBoth = false;
	
	public boolean showPushOnForeground = true;
	
	public String baiduApiKey = null;
	
	public String mipushAppId = null;
	public String mipushAppKey = null;
	
	public final SSPush.PushServiceProvider pushProvider;
	public final String cmsID;
	final Context applicationContext;
	
	private SSPushConfig(Context ctx, String cmsID, SSPush.PushServiceProvider pushProvider)
	{
		final PackageManager pm = ctx.getPackageManager();
		// The application context is stored instead of the passed one, and it is also the class
		// loader used below.
		this.applicationContext = ctx.getApplicationContext();
		this.cmsID = cmsID;
		this.pushProvider = pushProvider;
		
		Intent launchIntent = pm.getLaunchIntentForPackage(ctx.getPackageName());
		// Fallback when the package has no launcher intent: it queries this package's MAIN
		// activities and uses the result only on exactly one match. With zero or several matches
		// launchIntent stays null and launchClassName stays "".
		if(launchIntent == null) {
			Intent activityList = new Intent("android.intent.action.MAIN");
			activityList.setPackage(ctx.getPackageName());
			List<ResolveInfo> intentList = pm.queryIntentActivities(activityList, PackageManager.MATCH_DEFAULT_ONLY);
			if(intentList.size() == 1) { //Exactly one result
				//Get the details of the Activity.
				try {
					String className = intentList.get(0).activityInfo.name;
					// Loading the class gives an explicit intent; a failure is logged and leaves
					// launchIntent null.
					Class<?> cls = applicationContext.getClassLoader().loadClass(className);
					launchIntent = new Intent(applicationContext, cls);
				} catch(Exception e) {
					SSLog.e(SSPush.TAG, "", e);
				}
			}
		}
		if(launchIntent != null) {
			try {
				// getComponent can be null, so this is guarded and the class name stays "" on
				// failure.
				launchClassName = launchIntent.getComponent().getClassName();
			} catch(Exception e) {
				SSLog.e(SSPush.TAG, "", e);
			}			
		}
		
		// parse push icon from manifest
		try {
			// metaData is null when the app declares no meta-data; the NullPointerException is
			// caught and both defaults stay. A missing icon key gives 0, and a missing color key
			// keeps the current color.
			final Bundle bd = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
			iconCircleResValue = bd.getInt("com.google.firebase.messaging.default_notification_icon", 0);
			iconCircleColorValue = bd.getInt("com.google.firebase.messaging.default_notification_color", iconCircleColorValue);
		} catch (Exception e) {
			Log.e(SSPush.TAG, "", e);
		}
	}
	
	public SSPushConfig setSmallPushIcon(int iconResVal, int colorVal)
	{
		this.iconCircleResValue = iconResVal;
		this.iconCircleColorValue = colorVal;
		return this;
	}
	
	public SSPushConfig setUseLargeAndSmallPushIconBoth(boolean toUse)
	{
		this.useLargeAndSmallIconBoth = toUse;
		return this;
	}
	
	public SSPushConfig setShowPushOnForeground(boolean toShow)
	{
		this.showPushOnForeground = toShow;
		return this;
	}
	
	public static SSPushConfig createDefaultConfig_FCM(Context ctx, String cmsID) {
		return new SSPushConfig(ctx, cmsID, PushServiceProvider.GoogleFCM);
	}
	
	/**
	 * Same result as createDefaultConfig_FCM followed by setSmallPushIcon(iconCircleResValue,
	 * iconCircleColorValue).
	 */
	@Deprecated // use setSmallPushIcon, this function is deprecated.
	public static SSPushConfig createDefaultConfig_FCM(Context ctx, String cmsID, int iconCircleResValue, int iconCircleColorValue) {
		SSPushConfig info = new SSPushConfig(ctx, cmsID, PushServiceProvider.GoogleFCM);
		info.iconCircleResValue = iconCircleResValue;
		info.iconCircleColorValue = iconCircleColorValue;
		return info;
	}
	
	public static SSPushConfig createDefaultConfig_ADM(Context ctx, String cmsID) {
		return new SSPushConfig(ctx, cmsID, PushServiceProvider.AmazonADM);
	}
	
	public static SSPushConfig createDefaultConfig_Baidu(Context ctx, String cmsID, String baiduApiKey) {
		SSPushConfig info = new SSPushConfig(ctx, cmsID, PushServiceProvider.Baidu);
		info.baiduApiKey = baiduApiKey;
		return info;
	}
	
	public static SSPushConfig createDefaultConfig_MiPush(Context ctx, String cmsID, String mipushAppId, String mipushAppKey) {
		SSPushConfig info = new SSPushConfig(ctx, cmsID, PushServiceProvider.XiaomiMiPush);
		info.mipushAppId = mipushAppId;
		info.mipushAppKey = mipushAppKey;
		return info;
	}
	
	public static SSPushConfig createDefaultConfig_None(Context ctx, String cmsID)
	{
		return new SSPushConfig(ctx, cmsID, PushServiceProvider.None);
	}
	
	/**
	 * Copies every display setting to SSPush in one pass; when badges are disabled, the stored
	 * count is also reset so no old badge remains.
	 */
	void applyToSSPushPref(Context ctx) {
		SSPush.setIntentClass(ctx, launchClassName);
		SSPush.setIconResVal(ctx, iconResValue);
		SSPush.setSmallIconResVal(ctx, iconCircleResValue);
		SSPush.setIconCircleColorVal(ctx, iconCircleColorValue);
		SSPush.setBadgeEnabled(ctx, badgeEnable);
		SSPush.setUseLargeAndSmallIconBoth(ctx, useLargeAndSmallIconBoth);
		if(!badgeEnable) {
			SSPush.resetBadgeCount(ctx);
		}
	}
}
