/*
 * Push client that does nothing: initialization records an empty push client class name with
 * SSPush, and every registration method returns immediately.
 */
package kr.co.sysavan.sspush;

import android.content.Context;

public class SSPushEmptyClient implements ISSPushClient
{
	@Override
	public void initialize_sspush(Context ctx, SSPushConfig config) {
		// Passes the application context rather than the caller's context.
		SSPush.setPushClientClassName(ctx.getApplicationContext(), "");
	}

	@Override
	public void registerPushService(Context ctx) {
		return;
	}

	@Override
	public void unregisterPushService(Context ctx) {
		return;
	}
	
	@Override
	public void registerToSSPushServer(Context ctx) {
		return;
	}
}
