/*
 * Keeps the application handed to setApplication in a static field.
 */
package kr.co.sysavan;

import android.app.Application;

public class SSGameLocalPush {
	static Application mApp;
	
	public static void setApplication(Application app) {
		mApp = app;
	}
}
