/*
 * Forwards badge counts and remote-push switching to SSPush using the Application stored by
 * setApplication, so that call must come first.
 */
package kr.co.sysavan;

import android.app.Application;

import kr.co.sysavan.sspush.SSPush;

public class SSGamePush {
	static Application mApp;
	
	public static void setApplication(Application app) {
		mApp = app;
	}
	
	public static void setBadgeCnt(int cnt) {
		SSPush.setBadgeCount(mApp, cnt);
	}
	public static void registerPush() {
		SSPush.setRemotePushNotiEnabled(mApp, true);
	}
	public static void unregisterPush() {
		SSPush.setRemotePushNotiEnabled(mApp, false);
	}
}
