/*
 * Receives FCM messages and token refreshes. A message becomes an SSPushExtInfo built from its
 * notification title and body, or from the sspush_json data entry when that entry is non-empty,
 * which takes precedence. Every data entry is also copied into an extra Bundle, and both are
 * passed to SSPushMsgHandler with a random id. A new token is posted to the main handler, which
 * re-runs registration only when the active push client is exactly SSPush_FCM.
 */
package kr.co.sysavan.sspush;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import kr.co.sysavan.sspatcher.SSLog;

public class SSPushService_FCM extends FirebaseMessagingService {

    static final String serviceTag = SSPush.TAG + "_Service_Google";


    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        RemoteMessage.Notification noti = message.getNotification();

        // 1. FCM
        // notification 필드에 푸시메시지 내용이 포함된 경우, 여기서 파싱해야 함
        // data 필드에 포함된 경우, sspush_json 필드의 json을 파싱해야 함
        SSPushExtInfo pn = null;
        if (noti != null) {
            pn = SSPushExtInfo.create(
                    getApplicationContext(),
                    message.getMessageId(),
                    noti.getTitle(),
                    noti.getBody(),
                    null);
        }

        // sspush_json 필드가 있으면 그 내용으로 대체
        String jsonstr = data.get("sspush_json");
        // A non-empty sspush_json replaces any notification-built info. If parsing fails, pn
        // becomes null and nothing is handled, even when the message also had a notification part.
        if (!TextUtils.isEmpty(jsonstr)) {
            pn = new SSPushExtInfo();
            Bundle bundle = new Bundle();
            bundle.putString("msg_id", message.getMessageId());
            bundle.putString("sspush_json", jsonstr);
            if (!pn.parse(getApplicationContext(), bundle)) {
                pn = null;
            }
        }

        // NotificationHelper에 전달할 추가 엑스트라 데이터
        Bundle optData = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            optData.putString(entry.getKey(), entry.getValue());
        }

        // A message with neither a notification part nor a parseable sspush_json is dropped here.
        if (pn != null) {
            SSPushMsgHandler.handleMessage(
                    getApplicationContext(),
                    pn, new Random().nextInt(),
                    optData,
                    "fcm");
        }
    }

    @Override
    public void onNewToken(final String token) {
        SSLog.d(serviceTag, "onNewToken()");

        SSPush.gMainHandler.post(new Runnable() {
            @Override
            public void run() {
                ISSPushClient client = SSPush.sPushClient;
                // The check compares exact classes, so any other client type, including a
                // subclass, ignores the token refresh.
                if (client != null && client.getClass().equals(SSPush_FCM.class)) {
                    client.registerPushService(SSPushService_FCM.this);
                }
            }
        });
    }

}
