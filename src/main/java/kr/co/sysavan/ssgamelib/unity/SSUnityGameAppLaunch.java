/*
 * Gives Unity one shared object whose three app calls pass their arguments straight to the static
 * SSGameAppLaunch methods of the same name. It also holds a callback handler and a listener node
 * name, both set by the caller.
 */
package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGameAppLaunch;

public class SSUnityGameAppLaunch {
	private static SSUnityGameAppLaunch mInst;
	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static SSUnityGameAppLaunch sharedInstance() {
		if (mInst == null) {
			mInst = new SSUnityGameAppLaunch();
		}
		return mInst;
	}
	
	private String mUnityListener = null;
	private SSUnityCBHandler mUnityCBHandler = null;
	
	public void setUnityCBHandler(SSUnityCBHandler handler) {
		mUnityCBHandler = handler;
	}
	
	public void setUnityListener(String listenerNodeName) {
		mUnityListener = listenerNodeName;
	}
	
	// Wrapping
	
	public boolean isInstalled(String packageName, String extra) {
		return SSGameAppLaunch.isInstalled(packageName, extra);
	}
	
	public void runApp(String pkgName, String urlScheme) {
		SSGameAppLaunch.runApp(pkgName, urlScheme);
	}
	
	public void installApp(String market, String appId, String utmMedium, String utmCampaign) {
		SSGameAppLaunch.installApp(market, appId, utmMedium, utmCampaign);
	}
}
