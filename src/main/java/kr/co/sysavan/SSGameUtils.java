/*
 * Static helpers for the game. They cover time strings in yyyyMMddHHmmss form in the default time
 * zone, network state as an enum ordinal, app and device details, and intents for mail and web
 * pages. Helpers that use the activity or application need setActivity or setApplication first.
 * Network and device details come from the patch engine and web log singletons.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspatcher.SSWebLog;
import kr.co.sysavan.ssutils.SSUtils;

public class SSGameUtils {
	/**
	 * Callers receive the ordinal, so the order is part of the contract: None 0, Airplane 1, Wifi
	 * 2, 3G 3.
	 */
	public enum SSGameNetworkState {
		SSGameNetworkStateNone,
		SSGameNetworkStateAirplane,
		SSGameNetworkStateWifi,
		SSGameNetworkState3G
	}

	static Application mApp;
	static Activity mAct;

	public static void setApplication(Application app) {
		mApp = app;
	}
	public static void setActivity(Activity act) {
		mAct = act;
	}

	/**
	 * Includes daylight saving at the current instant; a zone at UTC+9 gives 32400.
	 */
	public static int getTimeZoneOffsetInSec () {
		TimeZone timeZone = TimeZone.getDefault();
		return timeZone.getOffset(System.currentTimeMillis()) / 1000;
	}

	/**
	 * The delta is widened to long before the multiply, so large deltas do not overflow int
	 * milliseconds.
	 */
	public static String getLocalTimeWithDelta(int deltaInSec) {
		long cur = System.currentTimeMillis() + (deltaInSec * 1000L);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(new Date(cur));
	}

	/**
	 * Parses and reformats with the same pattern in the default zone; a time at 23:59:30 plus 45
	 * seconds rolls to 00:00:15 of the next day. An unparsable string gives "".
	 */
	public static String getTimeWithDelta(String dateInStr, int deltaInSec) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		long cur = 0;
		String res = "";
		try {
			cur = sdf.parse(dateInStr).getTime() + (deltaInSec * 1000L);
			res = sdf.format(new Date(cur));
		} catch(ParseException e) {
		}
		return res;
	}

	/**
	 * Seconds since the epoch; fractions are kept down to the millisecond before truncation.
	 */
	public static String convertTimeFrom1970Time(double val) {
		long millis = (long)(val * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(new Date(millis));
	}

	/**
	 * Whole seconds, truncated toward zero and negative when now is earlier. If either string
	 * fails to parse the result is 0, the same as for equal times.
	 */
	public static int getElapsedTimeInSec(String past, String now) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		long pastT = 0;
		int res = 0;
		try {
			pastT = sdf.parse(past).getTime();
			long nowT = sdf.parse(now).getTime();
			res = (int)((nowT - pastT) / 1000);
		} catch(ParseException e) {
		}
		return res;
	}

	public static double timeFrom1970() {
		return System.currentTimeMillis() / 1000.0;
	}

	/**
	 * Airplane is reported only if the engine also finds no network. Otherwise airplane mode falls
	 * through, like any mode other than 3G or Wifi, and gives Wifi when a network is available,
	 * else None.
	 */
	public static int getNetworkState() {
		SSPatcher.NetworkMode type = SSPatcher.inst().getNetworkMode();
		if (type == SSPatcher.NetworkMode.Airplane) {
			if (!SSPatcher.inst().isNetworkAvailable()) {
				return SSGameNetworkState.SSGameNetworkStateAirplane.ordinal();
			}
		}
		if (type == SSPatcher.NetworkMode.ThreeG) {
			return SSGameNetworkState.SSGameNetworkState3G.ordinal();
		} else if (type == SSPatcher.NetworkMode.Wifi) {
			return SSGameNetworkState.SSGameNetworkStateWifi.ordinal();
		}
		
		if (SSPatcher.inst().isNetworkAvailable()) {
			return SSGameNetworkState.SSGameNetworkStateWifi.ordinal();
		}
		
		return SSGameNetworkState.SSGameNetworkStateNone.ordinal();
	}

	/**
	 * Moves the task back, finishes the activity and then kills this process, so code after the
	 * call does not run.
	 */
	public static void terminateApp() {
		mAct.moveTaskToBack(true);
		mAct.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * "0.0" is kept if the package lookup throws.
	 */
	public static String getAppVersion() {
		String res = "0.0";
		try {
			PackageInfo pInfo = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0);
			res = pInfo.versionName;
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * A blank recipient or subject falls back to a default. Device details go after a dashed
	 * separator when requested. Returns false only if starting the send intent throws, such as
	 * when no app can handle it.
	 */
	public static boolean sendCSEmail(String to, String subject, String body, boolean attachDeviceInfo) {
		if (to == null || to.length() == 0) {
			to = "support@company.example";
		}
		if (subject == null || subject.length() == 0) {
			subject = appNameForEmail();
		}
		if (attachDeviceInfo) {
			if (body == null || body.length() == 0) {
				body = String.format("\n--------\n%s", deviceInfoForEmail());
			} else {
				body = String.format("%s\n\n--------\n%s", body, deviceInfoForEmail());
			}
		}
		boolean res = false;

		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, body);
			mAct.startActivity(intent);

			res = true;
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * The network label stays empty for any mode not listed here.
	 */
	public static String deviceInfoForEmail() {
		SSPatcher.NetworkMode type = SSPatcher.inst().getNetworkMode();
		String networkState = "";
		if (type == SSPatcher.NetworkMode.Airplane || type == SSPatcher.NetworkMode.None) {
			networkState = "NoNetwork";
		} else if (type == SSPatcher.NetworkMode.ThreeG) {
			networkState = "3G/LTE";
		} else if (type == SSPatcher.NetworkMode.Wifi) {
			networkState = "WiFi";
		}

		SSWebLog.WebLogAppInfo appInfo = SSWebLog.inst().getAppInfo();
		long availableStorage = SSGameContentProxy.getFreeSpace();

		return String.format(Locale.US, "AppName: %s\nVersion: %s\nStore: %s\nDevice: %s\nOS: %s\nOS Version: %s\nCountry: %s\nNetworkState: %s\nAvailableStorage: %d"
				, appNameForEmail(), appInfo.appVer, "googlemarket", appInfo.device, appInfo.os, appInfo.osVer, appInfo.countryCode, networkState, availableStorage);
	}

	/**
	 * The default name is kept if the application label resource cannot be read.
	 */
	public static String appNameForEmail() {
		String res = "Example C/S";
		try {
			int id = mApp.getApplicationInfo().labelRes;
			res = mApp.getString(id);
		} catch (Exception e) {
		}
		return res;
	}

	public static String getDevice() {
		return android.os.Build.DEVICE;
	}

	public static String getOSVersion() {
		StringBuffer versionInfo = new StringBuffer(40);
	    versionInfo.append(Build.VERSION.RELEASE);
	    return String.valueOf(versionInfo);
	}

	public static String getUniqueDeviceId() {
		return SSWebLog.getUDID(mApp.getApplicationContext());
	}

	public static void openWebPage(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		mAct.startActivity(intent);
	}

	public static boolean getIsTVMode() {
		return SSUtils.isAndroidTVMode();
	}

	public static String getCountryCode() {
        return Locale.getDefault().getCountry();
	}
}
