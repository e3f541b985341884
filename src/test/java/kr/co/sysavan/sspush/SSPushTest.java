/*
 * Exercises the push library end to end under Robolectric. Before each test, start launches a
 * local GameServer, points SSPushRegisterTask at its /push path, and builds an FCM SSPushConfig
 * from the app's manifest meta-data; stop shuts the server down afterwards. The tests cover
 * register and unregister reaching the push server, a remote message turning into one notification
 * per message id, and two pushes keeping separate tap intents with colour markup rendered. They
 * also cover a local push that is posted when its AlarmManager alarm fires. awaitRegistration
 * reads results back from the server, and notifications() reads them from the NotificationManager
 * shadow.
 */
package kr.co.sysavan.sspush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import kr.co.sysavan.SSGamePush;
import kr.co.sysavan.server.GameServer;
import kr.co.sysavan.server.PushApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SSPushTest {
    private Application app;
    private GameServer server;
    private String cmsId;

    /** Push start-up as SSUnityGameInitializer.initGameLibs does it */
    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Serves files from the cache dir. PUSHAPI_BASE_URL is a static field, so registration
        // requests in every test go to this test's server.
        server = new GameServer(app.getCacheDir());
        SSPushRegisterTask.PUSHAPI_BASE_URL = server.url("/push");

        // ssCmsId, ssPushIcon and ssPushColor come from the manifest meta-data. The icon name is
        // turned into a drawable resource id before it is passed to setSmallPushIcon.
        Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        cmsId = meta.getString("ssCmsId");
        SSPushConfig config = SSPushConfig.createDefaultConfig_FCM(app, cmsId);
        config.setUseLargeAndSmallPushIconBoth(true);
        config.setSmallPushIcon(app.getResources().getIdentifier(meta.getString("ssPushIcon"), "drawable", app.getPackageName()), meta.getInt("ssPushColor"));
        config.badgeEnable = true;
        SSPush.initializeSSPush(config);
        SSGamePush.setApplication(app);
        SSGamePush.setBadgeCnt(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Polls the push server's record for this device's uid, as stored in SSPushPref, until its
     * status matches. Each of up to 500 rounds advances the main Looper by 100 ms of fake time,
     * then sleeps 10 ms of real time so work on other threads can progress as well.
     */
    private Map<String, String> awaitRegistration(String status) throws Exception {
        String deviceUid = SSPushPref.getPref(app, SSPushPref.PREF_DEVICEUID);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Map<String, String> reg = PushApi.registration(server, cmsId, deviceUid);
            if (reg != null && status.equals(reg.get("status"))) {
                return reg;
            }
            Thread.sleep(10);
        }
        // Reached after roughly 5 seconds of real waiting with no matching record.
        throw new AssertionError("no registration with status " + status);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void registerAndUnregisterPushReachThePushServer() throws Exception {
        // The stub FirebaseInstanceId hands out one token per process, so the server is expected
        // to record exactly this token.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();

        // Unregister runs before register, so each wait can only be satisfied by the status that
        // the call just before it produced.
        SSGamePush.unregisterPush();
        assertEquals(token, awaitRegistration("uninstalled").get("devicetoken"));

        SSGamePush.registerPush();
        assertEquals(token, awaitRegistration("active").get("devicetoken"));
    }

    @Test
    public void remoteMessagePostsItsNotificationOncePerMsgId() {
        // setupService creates the service and runs its onCreate, as the system would before
        // delivering messages.
        SSPushService_FCM service = Robolectric.setupService(SSPushService_FCM.class);
        RemoteMessage message = new RemoteMessage.Builder("sspush").setMessageId("m-1")
                .addData("sspush_json", "{\"title\":\"Baby Shark\",\"msg\":\"Fly again today!\"}").build();

        service.onMessageReceived(message);
        // Both deliveries use message id m-1, and only one notification is expected.
        service.onMessageReceived(message);

        assertEquals(1, notifications().size());
        Bundle extras = notifications().get(0).extras;
        assertEquals("Baby Shark", extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fly again today!", extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void twoPushesKeepTheirTapIntentsAndColorTextShowsRendered() {
        SSPushService_FCM service = Robolectric.setupService(SSPushService_FCM.class);
        service.onMessageReceived(new RemoteMessage.Builder("sspush").setMessageId("m-1")
                .addData("sspush_json", "{\"msg\":\"Fly again today!\"}").build());
        service.onMessageReceived(new RemoteMessage.Builder("sspush").setMessageId("m-2")
                .addData("sspush_json", "{\"msg\":\"#colortxt#[ff0000]Red[-] fish\"}").build());

        assertEquals(2, notifications().size());
        // The test does not rely on the order the shadow lists notifications in, so it finds the
        // plain push by its ticker text.
        boolean plainFirst = "Fly again today!".equals(notifications().get(0).tickerText.toString());
        Notification plain = notifications().get(plainFirst ? 0 : 1);
        Notification html = notifications().get(plainFirst ? 1 : 0);
        // a tap on the earlier push still opens the game with that push's own data
        assertEquals("{\"msg\":\"Fly again today!\"}", shadowOf(plain.contentIntent).getSavedIntent().getStringExtra("sspush_json"));
        // The #colortxt# prefix and the [ff0000]...[-] markup are expected to show as plain text
        // in the body and as a font tag in the ticker.
        assertEquals("Red fish", html.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("<font color=#ff0000>Red</font> fish", html.tickerText.toString());
    }

    @Test
    public void localPushPostsWhenItsAlarmFiresUnlessUnregistered() {
        Calendar firetime = Calendar.getInstance();
        // One hour ahead, so the alarm stays pending until the test fires it by hand.
        firetime.add(Calendar.HOUR, 1);
        SSLocalPush.registerLocalPush(app, 7, firetime, "Your shark is waiting", "");
        SSLocalPush.registerLocalPush(app, 8, firetime, "Cancelled push", "");
        // Removing id 8 should leave only id 7, both in the library's list and among
        // AlarmManager's scheduled alarms.
        SSLocalPush.unregisterLocalPush(app, 8);
        assertEquals(1, SSLocalPush.getRegisteredLocalPushes(app).size());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(firetime.getTimeInMillis(), alarm.getTriggerAtMs());
        assertTrue(notifications().isEmpty());
        // fireAlarm delivers the alarm's PendingIntent. Idling the main Looper then runs whatever
        // it queued, which is expected to post the notification.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, notifications().size());
        assertEquals("Your shark is waiting", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
