/*
 * Registers this device with the push server. sendToSSPushServer reads the device token and app id
 * from SSPushPref and builds the form fields with fillBaseParametersForRegisterToSSPushServer. It
 * wraps them in a task with a response handler and posts the task's start to SSPush.gMainHandler
 * after 100 ms, cancelling any start still pending. The task then posts the fields as a form on
 * SSPush.sPushThreadExecutor. Its handler clears the dirty preference when the reply succeeds.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Set;

import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSOkHttpClient;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class SSPushRegisterTask extends SSAsyncTask<Long, Long, Long> {
    static final String TAG = SSPush.TAG;

    /**
     * Called on the push executor thread. success means a 2xx reply, and response is null when the
     * request threw. The response is closed as soon as this returns, so anything needed from it
     * must be read here.
     */
    public interface ResponseHandler {
        public void handleResponse(boolean success, Response response);
    }

    static String PUSHAPI_BASE_URL = "https://push.service.example"; // tests point it at a local stand-in

    private HashMap<String, String> mData = null;
    private String mUrl = "";
    private ResponseHandler mRes = null;

    public void setParam(String url, HashMap<String, String> data, ResponseHandler res) {
        mData = data;
        mUrl = url;
        mRes = res;
    }

    @Override
    protected Long doInBackground(Long... params) {
        // Without data the handler is never called, so the caller gets no callback at all.
        if (mData == null)
            return null;

        try {
            FormBody.Builder formBody = new FormBody.Builder();
            // HashMap iteration order is unspecified, so the order of fields in the form body can
            // vary between runs.
            Set<String> keys = mData.keySet();
            for (String key : keys) {
                formBody.add(key, mData.get(key));
            }
            OkHttpClient httpClient = SSOkHttpClient.getSharedHttpClient();
            Request.Builder builder = new Request.Builder().url(mUrl);
            builder.post(formBody.build());

            Request request = builder.build();
            Response response = httpClient.newCall(request).execute();
            mRes.handleResponse(response.isSuccessful(), response);
            response.close();
        } catch (Exception e) {
            // Build, network and handler failures all land here and are reported as a failure with
            // a null response. The inner try keeps an exception thrown by the handler itself
            // inside the task.
            SSLog.e(TAG, "", e);
            try {
                mRes.handleResponse(false, null);
            } catch (Exception e2) {
            }
        }
        return null;
    }

    static HashMap<String, String> fillBaseParametersForRegisterToSSPushServer(
            Context ctx, String action, String deviceToken) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("method", action);
        data.put("language", SSPushPref.getPref(ctx, SSPushPref.PREF_LANGUGAGE));
        data.put("country", SSPushPref.getPref(ctx, SSPushPref.PREF_COUNTRY));
        data.put("timezone", SSPushPref.getPref(ctx, SSPushPref.PREF_TIMEZONE));
        data.put("devicetoken", deviceToken);
        data.put("deviceuid", SSPushPref.getPref(ctx, SSPushPref.PREF_DEVICEUID));
        data.put("appversion", SSPushPref.getPref(ctx, SSPushPref.PREF_APPVERSION));
        data.put("devicename", SSPushPref.getPref(ctx, SSPushPref.PREF_DEVICENAME));
        data.put("devicemodel", SSPushPref.getPref(ctx, SSPushPref.PREF_DEVICEMODEL));
        data.put("deviceversion", SSPushPref.getPref(ctx, SSPushPref.PREF_DEVICEVERSION)); // OS Version

        // A device with notifications turned off still registers, with status uninstalled, and the
        // success handler then erases its stored token.
        String val = SSPush.isRemotePushNotiEnabled(ctx) ? "active" : "uninstalled";
        data.put("status", val);
        return data;
    }

    /**
     * Holds the start still waiting on gMainHandler so the next call can cancel it. It is only
     * touched under the class lock of sendToSSPushServer.
     */
    private static Runnable sPendingRunnable = null;

    // static : 이것이 스태틱이면 모든 클래스가 동기화되어 하나의 배포 task를 보장한다.
    public static synchronized void sendToSSPushServer(
            final Context context, final String action, final String deviceTokenPrefName) {
        String deviceToken = SSPushPref.getPref(context, deviceTokenPrefName);
        String cmsid = SSPushPref.getPref(context, SSPushPref.PREF_APPID);
        // Without a token or app id nothing is sent and no callback runs. After the success
        // handler erases the token, later calls stop here until a new token is stored.
        if (TextUtils.isEmpty(deviceToken) || TextUtils.isEmpty(cmsid)) {
            SSLog.e(TAG, "sendToSSPushServer : deviceToken or appid is empty");
            return;
        }

        HashMap<String, String> data =
                fillBaseParametersForRegisterToSSPushServer(context, action, deviceToken);
        String url = PUSHAPI_BASE_URL + "/" + cmsid + "/subscribe/";

        final SSPushRegisterTask task = new SSPushRegisterTask();
        // 성공하면 더티 처리.
        ResponseHandler resHandler = new ResponseHandler() {
            @Override
            public void handleResponse(boolean success, Response response) {
                if (success) {
                    SSLog.e(TAG, "sendToSSPushServer request success");
                    SSPushPref.setPrefBool(context, SSPushPref.PREF_DIRTY, false);
                    if (!SSPush.isRemotePushNotiEnabled(context)) {
                        // 푸시가 꺼져 있으면 저장된 deviceToken 을 비운다.
                        SSPushPref.setPref(context, deviceTokenPrefName, "");
                    }
                } else {
                    if (response != null) {
                        SSLog.e(TAG, "sendToSSPushServer request error: errorCode = " + response.code());
                    }
                }
            }
        };
        task.setParam(url, data, resHandler);
        // 0.1초 동안에는 배포 요청이 추가로 없으면 마지막 데이터로 한번에 배포한다.
        SSPush.gMainHandler.removeCallbacks(sPendingRunnable);
        sPendingRunnable = new Runnable() {
            @Override
            public void run() {
                task.execute(SSPush.sPushThreadExecutor);
            }
        };
        SSPush.gMainHandler.postDelayed(sPendingRunnable, 100);
    }
}
