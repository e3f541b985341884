package kr.co.sysavan.sspush;

import android.content.Context;

interface ISSPushClient {
	/*
	 * SS푸쉬 초기화를 진행한다.
	 * */
	public void initialize_sspush(Context context, SSPushConfig sspushConfig);
	/*
	 * 푸시서비스에 등록을 요청한다.
	 * */
	public void registerPushService(Context context);
	
	/*
	 * SS푸쉬 서버에 단말 등록을 요청한다.
	 * */
	public void registerToSSPushServer(Context context);
	
	/*
	 * 푸시서비스 등록을 해제한다.
	 * */
	public void unregisterPushService(Context context);
	
}
