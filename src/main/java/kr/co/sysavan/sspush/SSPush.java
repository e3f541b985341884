/*
 * Sets up push messaging and then serves as a static front for its stored settings.
 * initializeSSPush writes the config and the current device and app details to preferences, marks
 * registration dirty when any of them changed, creates the default notification channel and picks
 * the client kept in sPushClient. The other methods read or write single preferences;
 * setRemotePushNotiEnabled also asks the client to register again, which only happens after
 * initialization. Badge counts leave the app as a broadcast.
 */
package kr.co.sysavan.sspush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSOneThreadExecutor;
import kr.co.sysavan.sspatcher.SSUDID;

public class SSPush {
	public static final String TAG = "SSPush";
	
	/**
	 * Only GoogleFCM gets a working client; every other value, null included, ends up with
	 * SSPushEmptyClient.
	 */
	public enum PushServiceProvider {
		GoogleFCM, AmazonADM, Baidu, XiaomiMiPush, None
	}
	
	public static final Handler gMainHandler = new Handler(Looper.getMainLooper());
	static final Executor sPushThreadExecutor = new SSOneThreadExecutor("SSPush");
	/**
	 * Copied from the config on each initialization; until then it stays true.
	 */
	static boolean mShowPushOnForeground = true;
	// 초기화된 푸시 클라이언트 (SSPushService_FCM 이 토큰 갱신 시 사용)
	static ISSPushClient sPushClient = null;
	
	public static void initializeSSPush(SSPushConfig config) {
		final Context ctx = config.applicationContext;
		config.applyToSSPushPref(ctx);
		mShowPushOnForeground = config.showPushOnForeground;
		
		// 푸시 서버 등록에 쓰이는 단말/앱 정보, 바뀌면 다시 등록한다.
		Locale locale = Locale.getDefault();
		// Stays empty when the package lookup fails, so the version preference is still written.
		String appVersion = "";
		try {
			appVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			SSLog.e(TAG, "", e);
		}
		// The non-short-circuit |= makes every setPref run; with || the first change would skip
		// storing the remaining values. Each true result marks a value that differed from what was
		// stored.
		boolean changed = SSPushPref.setPref(ctx, SSPushPref.PREF_APPID, config.cmsID);
		changed |= SSPushPref.setPref(ctx, SSPushPref.PREF_LANGUGAGE, locale.getLanguage());
		changed |= SSPushPref.setPref(ctx, SSPushPref.PREF_COUNTRY, locale.getCountry());
		changed |= SSPushPref.setPref(ctx, SSPushPref.PREF_TIMEZONE, TimeZone.getDefault().getID());
		changed |= SSPushPref.setPref(ctx, SSPushPref.PREF_DEVICENAME, Build.DEVICE);
		changed |= SSPushPref.setPref(ctx, SSPushPref.PREF_DEVICEVERSION, Build.VERSION.RELEASE);
		changed |= SSPushPref.setPref(ctx, SSPushPref.PREF_DEVICEMODEL, Build.MODEL);
		changed |= SSPushPref.setPref(ctx, SSPushPref.PREF_APPVERSION, appVersion);
		changed |= SSPushPref.setPref(ctx, SSPushPref.PREF_DEVICEUID, SSUDID.getSSUDID(ctx));
		if (changed) {
			// The flag is only raised here; a start with nothing changed leaves the stored flag as
			// it was.
			SSPushPref.setPrefBool(ctx, SSPushPref.PREF_DIRTY, true);
		}
		
		// Notification channels exist only from API 26; the channel takes its id from a string
		// resource and its visible name from the app label.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(
					ctx.getString(R.string.sspush_default_notification_channel_id),
					ctx.getPackageManager().getApplicationLabel(ctx.getApplicationInfo()),
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		
		sPushClient = (config.pushProvider == PushServiceProvider.GoogleFCM) ? new SSPush_FCM() : new SSPushEmptyClient();
		sPushClient.initialize_sspush(ctx, config);
	}
	
	// 뱃지 설정이 켜져 있을 때 런처에 뱃지 숫자를 알린다.
	public static void setBadgeCount(Context ctx, int cnt) {
		// The badge preference defaults to false, so nothing is sent until setBadgeEnabled(ctx,
		// true) has been called.
		if (SSPushPref.getPrefBool(ctx, SSPushPref.PREF_BADGE_ENABLED, false)) {
			sendBadgeCount(ctx, cnt);
		}
	}
	
	public static void resetBadgeCount(Context ctx) {
		// Unlike setBadgeCount, this ignores the badge preference and always broadcasts 0.
		sendBadgeCount(ctx, 0);
	}
	
	private static void sendBadgeCount(Context ctx, int cnt) {
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", cnt);
		intent.putExtra("badge_count_package_name", ctx.getPackageName());
		// The class name comes from the stored target intent, as set by setIntentClass.
		intent.putExtra("badge_count_class_name", getIntentClass(ctx));
		ctx.sendBroadcast(intent);
	}
	
	public static void setRemotePushNotiEnabled(Context ctx, boolean enabled) {
		// The return value is used as a changed flag: repeating the current setting skips the
		// dirty mark and the re-registration; before initialization sPushClient is null and only
		// the preferences change.
		if (SSPushPref.setPrefBool(ctx, SSPushPref.PREF_PUSH_ONOFF, enabled)) {
			SSPushPref.setPrefBool(ctx, SSPushPref.PREF_DIRTY, true);
			if (sPushClient != null) {
				sPushClient.registerPushService(ctx);
			}
		}
	}
	
	public static boolean isRemotePushNotiEnabled(Context ctx) {
		// Push counts as enabled until it has been switched off explicitly.
		return SSPushPref.getPrefBool(ctx, SSPushPref.PREF_PUSH_ONOFF, true);
	}
	
	public static boolean isPushNotiPaused(Context ctx) {
		return SSPushPref.getPrefBool(ctx, SSPushPref.PREF_PAUSE_PUSH, false);
	}
	
	public static String getAppName(Context ctx) {
		return SSPushPref.getPref(ctx, SSPushPref.PREF_NOTICENTER_APPNAME);
	}
	
	public static void setPushClientClassName(Context ctx, String className) {
		SSPushPref.setPref(ctx, SSPushPref.PREF_PUSHCLIENT_CLASSNAME, className);
	}
	
	public static void setIntentClass(Context ctx, String className) {
		SSPushPref.setPref(ctx, SSPushPref.PREF_TARGETINTENT, className);
	}
	
	public static String getIntentClass(Context ctx) {
		return SSPushPref.getPref(ctx, SSPushPref.PREF_TARGETINTENT);
	}
	
	public static void setIconResVal(Context ctx, int resVal) {
		SSPushPref.setPrefInt(ctx, SSPushPref.PREF_NOTICENTER_ICON, resVal);
	}
	
	public static int getIconResVal(Context ctx) {
		return SSPushPref.getPrefInt(ctx, SSPushPref.PREF_NOTICENTER_ICON, 0);
	}
	
	public static void setSmallIconResVal(Context ctx, int resVal) {
		SSPushPref.setPrefInt(ctx, SSPushPref.PREF_NOTICENTER_SMALL_ICON, resVal);
	}
	
	public static int getSmallIconResVal(Context ctx) {
		return SSPushPref.getPrefInt(ctx, SSPushPref.PREF_NOTICENTER_SMALL_ICON, 0);
	}
	
	public static void setIconCircleColorVal(Context ctx, int colorVal) {
		SSPushPref.setPrefInt(ctx, SSPushPref.PREF_NOTICENTER_ICON_CIRCLE_COLOR, colorVal);
	}
	
	public static int getIconCircleColorVal(Context ctx) {
		// Opaque ARGB colour (alpha 0xff) used when none has been stored.
		return SSPushPref.getPrefInt(ctx, SSPushPref.PREF_NOTICENTER_ICON_CIRCLE_COLOR, 0xff9e9e9e);
	}
	
	public static void setBadgeEnabled(Context ctx, boolean enabled) {
		SSPushPref.setPrefBool(ctx, SSPushPref.PREF_BADGE_ENABLED, enabled);
	}
	
	public static void setUseLargeAndSmallIconBoth(Context ctx, boolean toUse) {
		SSPushPref.setPrefBool(ctx, SSPushPref.PREF_NOTICENTER_USE_LARGE_AND_SMALL_ICON, toUse);
	}
	
	public static boolean getUseLargeAndSmallIconBoth(Context ctx) {
		return SSPushPref.getPrefBool(ctx, SSPushPref.PREF_NOTICENTER_USE_LARGE_AND_SMALL_ICON, false);
	}
}
