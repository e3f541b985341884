/*
 * Lets a game engine launch or install other apps through SSAppLaunch. setApplication registers
 * the Application and engine mode. runApp and installApp post their work to the queue given by
 * setQueueMessage, which must be called first, and they return true before that work runs.
 */
package kr.co.sysavan;

import android.app.Application;
import android.text.TextUtils;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SSMarket;
import kr.co.sysavan.ssutils.SSAppLaunch;
import kr.co.sysavan.ssutils.SSUtils;

public class SSGameAppLaunch {

    /**
     * Null until setQueueMessage runs.
     */
    static CommonGLQueueMessage mQueueMessage;

	public static void setApplication(Application fApp)
	{
		SSUtils.setApp(fApp);
		SSAppLaunch.setGameEngineMode(true);
	}

	public interface SSGameAppLaunchQueueMessage extends CommonGLQueueMessage {}
	public static void setQueueMessage(CommonGLQueueMessage fQueueMessage)
	{
		mQueueMessage = fQueueMessage;
	}

	public static String getProperPkgName(String pkgName, String appName)
	{
		return SSAppLaunch.getProperPkgName(pkgName, appName);
	}
	public static boolean isInstalled(String pkgName, String appName)
	{
		return SSAppLaunch.isInstalled(pkgName, appName);
	}
	public static boolean runApp(String pkgName, final String fUrlScheme)
	{
		mQueueMessage.run(new Runnable() {
			@Override
			public void run() {
				boolean bRunApp = false;
				// Tries the URL scheme with the package, then the scheme alone, then the package
				// by name, stopping at the first success; an empty scheme goes straight to the
				// package launch.
				if (!TextUtils.isEmpty(fUrlScheme) && !TextUtils.isEmpty(pkgName))
				{
					bRunApp = SSAppLaunch.RunAppByUrl(fUrlScheme, pkgName);
				}
				if (!bRunApp && !TextUtils.isEmpty(fUrlScheme))
				{
					bRunApp = SSAppLaunch.RunAppByUrl(fUrlScheme);
				}
				if (!bRunApp && !TextUtils.isEmpty(pkgName))
				{
					SSAppLaunch.RunApp(pkgName);
				}
			}
		});
		// Only means the task was queued.
		return true;
	}
	public static boolean installApp(String market, String appId, final String utmMedium, final String utmCampaign)
	{
		mQueueMessage.run(new Runnable() {
			@Override
			public void run() {
				SSMarket.UTMParams utm = new SSMarket.UTMParams();
				utm.utmMedium = utmMedium;
				utm.utmCampaign = utmCampaign;
				SSAppLaunch.ProcessInstall(market, appId, utm);
			}
		});
		return true;
	}
}
