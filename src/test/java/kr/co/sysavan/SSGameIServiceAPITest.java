/*
 * Runs the service API's Unity bridge against a local GameServer rooted in a temporary folder. It
 * covers registration, meta set, get and clear, events, counters, keys restored from preferences,
 * server errors, logout, social-account registration and the time-zone offset. Each test queues
 * bridge messages on an activity's UI thread and records them as method and body pairs. await
 * idles the main looper and polls that list until the wanted method appears. The tests run in
 * ascending name order.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Looper;

import kr.co.sysavan.server.GameServer;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameIServiceAPI;
import kr.co.sysavan.ssserviceapi.SSSApiCounter;
import kr.co.sysavan.ssserviceapi.SSSApiEvent;
import kr.co.sysavan.ssserviceapi.SSSApiPlayer;
import kr.co.sysavan.ssserviceapi.SSServiceApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// ssserviceapi keeps the Application of the first test (one per process in the app): the test
// that reads keys saved in its preferences runs first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class SSGameIServiceAPITest {
    /**
     * A fresh folder per test becomes the server root, so event files written by one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * CopyOnWriteArrayList lets await remove an entry while iterating, and lets entries be added
     * from any thread, without a ConcurrentModificationException.
     */
    private final List<String[]> unity = new CopyOnWriteArrayList<String[]>();
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, and tearDown stops it.
        server = new GameServer(tmp.getRoot());
        final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        SSGameIServiceAPI.setActivity(act);
        SSGameIServiceAPI.setQueueMessage(act::runOnUiThread);
        SSUnityGameIServiceAPI.sharedInstance().setUnityCBHandler((o, m, b) -> unity.add(new String[]{m, b}));
        // The event and counter objects are singletons, so their URL is set to this test's server
        // before every test.
        SSSApiEvent.inst().setUrl(server.url(""));
        SSSApiCounter.inst().setUrl(server.url(""));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fetches the realm's player and points it at the server. It serves both to set a realm up and
     * to reach that realm's player again later, as the key copy and the /gone switch do.
     */
    private SSSApiPlayer realm(String realm) {
        SSSApiPlayer player = SSServiceApi.playerInstance(realm);
        player.setUrl(server.url(""));
        return player;
    }

    /** The message Unity got for the method, once it came through the queue */
    private String await(String method) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            for (String[] m : unity) {
                if (m[0].equals(method)) {
                    unity.remove(m);
                    return m[1];
                }
            }
            Thread.sleep(10);
        }
        fail("no " + method);
        return null;
    }

    @Test
    public void playerMetaEventAndCounterReachUnity() throws Exception {
        // The server lists the events of realm shark from event/shark.json under its root.
        new File(tmp.getRoot(), "event").mkdir();
        Files.write(new File(tmp.getRoot(), "event/shark.json").toPath(), "[{\"id\":7,\"title\":\"gift\"}]".getBytes("UTF-8"));
        realm("shark");
        SSUnityGameIServiceAPI.playerRegisterToRealm("shark");
        // The first registration of a realm reports isNew true, and the player is then named
        // player1.
        assertEquals("{\"isSucc\":true,\"isNew\":true}", await("OnPlayerRegisterToRealm"));
        assertEquals("player1", SSUnityGameIServiceAPI.getPlayerName());

        SSUnityGameIServiceAPI.playerSetMetaByKey("stage", "{\"lv\":3}");
        assertEquals("True", await("OnPlayerSetMetaByKey"));
        // With the local copy cleared, the next get must come from the server, and afterwards the
        // local copy holds the value again.
        SSUnityGameIServiceAPI.clearLocalMeta();
        SSUnityGameIServiceAPI.playerGetMetaByKey("stage");
        assertEquals("{\"lv\":3}", new JSONObject(await("OnPlayerGetMetaByKey")).getString("meta"));
        assertEquals("{\"lv\":3}", SSUnityGameIServiceAPI.playerGetLocalMetaByKey("stage"));
        // the extension hands back the value the server holds under the get key
        SSUnityGameIServiceAPI.playerSetMetaByKey("bag", "{\"shell\":1}", "t1", "stage", "");
        // The reply also carries back the tag t1 that was passed in.
        JSONObject ext = new JSONObject(await("OnPlayerSetMetaExtensionByKey"));
        assertEquals("{\"lv\":3}", ext.getString("meta"));
        assertEquals("t1", ext.getString("tag"));

        SSUnityGameIServiceAPI.eventList(false);
        JSONArray events = new JSONArray(new JSONObject(await("OnEventList")).getString("meta"));
        assertEquals(7, events.getJSONObject(0).getInt("id"));
        SSUnityGameIServiceAPI.eventApply(7);
        assertEquals("{\"isSucc\":true,\"eventId\":7,\"count\":1}", await("OnEventApply"));
        // After one apply the event is no longer listed, so the second list is empty.
        SSUnityGameIServiceAPI.eventList(false);
        assertEquals("[]", new JSONObject(await("OnEventList")).getString("meta"));

        // Sets visits to 5 directly on the counter singleton. The bridge's reply carries that
        // value in its tag, with HTTP 200 as the code.
        SSSApiCounter.inst().counterDetailSet("visits", 5, "Visits", null, (s, k, d) -> { });
        SSUnityGameIServiceAPI.counter("visits", true);
        JSONObject counter = new JSONObject(await("OnCounter"));
        assertEquals(5, new JSONObject(counter.getString("tag")).getInt("value"));
        assertEquals(HttpURLConnection.HTTP_OK, counter.getInt("code"));
    }

    @Test
    public void keysSavedEarlierServerErrorsAndLogout() throws Exception {
        realm("fly");
        SSUnityGameIServiceAPI.playerRegisterToRealm("fly");
        await("OnPlayerRegisterToRealm");
        SSUnityGameIServiceAPI.playerRegisterToRealm("fly");
        assertEquals("{\"isSucc\":true,\"isNew\":false}", await("OnPlayerRegisterToRealm"));
        // The second registration of fly reports isNew false and sends no new register post, so
        // only one reached the server.
        assertEquals(1, server.posts("/register/").size());

        // keys saved by an earlier run serve without a register call
        RuntimeEnvironment.getApplication().getSharedPreferences("SSApiPlayerPref_old", 0).edit()
                .putString("SSAPI_PUBLIC_KEY", realm("fly").getPublicKey())
                .putString("SSAPI_PRIVATE_KEY", realm("fly").getPrivateKey()).commit();
        realm("old");
        // Empty strings besides the realm switch the bridge to old. Its requests then use the keys
        // copied from fly, which the meta set below must accept.
        SSUnityGameIServiceAPI.setPlayer("old", "", "", "");
        SSUnityGameIServiceAPI.playerSetMetaByKey("stage", "2");
        assertEquals("True", await("OnPlayerSetMetaByKey"));

        // Pointing the realm at a /gone path makes the request fail. The bridge reports isSucc
        // false instead of throwing.
        realm("old").setUrl(server.url("/gone"));
        SSUnityGameIServiceAPI.playerGetMetaByKey("stage");
        assertEquals("{\"isSucc\":false}", await("OnPlayerGetMetaByKey"));

        // fly registered earlier in this test, so it is logged in until playerLogout. After that
        // the name is null, and a clear reports failure along with its tag.
        SSUnityGameIServiceAPI.setPlayer("fly", "", "", "");
        assertTrue(SSUnityGameIServiceAPI.isLoggedIn());
        SSUnityGameIServiceAPI.playerLogout();
        assertFalse(SSUnityGameIServiceAPI.isLoggedIn());
        assertNull(SSUnityGameIServiceAPI.getPlayerName());
        SSUnityGameIServiceAPI.playerClearMetaByKey("stage", "t2");
        assertEquals("{\"isSucc\":false,\"tag\":\"t2\"}", await("OnPlayerClearMetaByKey"));
    }

    @Test
    public void otherSocialAccountRegistersAndUnregisters() throws Exception {
        realm("sea");
        SSUnityGameIServiceAPI.playerRegisterToFacebook("sea", "fb1", "token1", "sea");
        // Each new social id in the same realm registers anew with isNew true. Repeating fb2
        // reports isNew false, so exactly two register posts reach the server.
        assertEquals("{\"isSucc\":true,\"isNew\":true}", await("OnPlayerRegisterToFacebook"));
        SSUnityGameIServiceAPI.playerRegisterToFacebook("sea", "fb2", "token2", "sea");
        assertEquals("{\"isSucc\":true,\"isNew\":true}", await("OnPlayerRegisterToFacebook"));
        SSUnityGameIServiceAPI.playerRegisterToFacebook("sea", "fb2", "token2", "sea");
        assertEquals("{\"isSucc\":true,\"isNew\":false}", await("OnPlayerRegisterToFacebook"));
        assertEquals(2, server.posts("/connect/facebook/register/").size());

        realm("reef");
        SSUnityGameIServiceAPI.playerRegisterToKakao("reef", "kakao1", "token1", "reef", "1.0");
        assertEquals("{\"isSucc\":true,\"isNew\":true}", await("OnPlayerRegisterToKakao"));
        SSUnityGameIServiceAPI.playerRegisterToKakao("reef", "kakao2", "token2", "reef", "1.0");
        assertEquals("{\"isSucc\":true,\"isNew\":true}", await("OnPlayerRegisterToKakao"));

        // after unregister the keys are gone, not kept in memory
        final CountDownLatch unregistered = new CountDownLatch(1);
        // The unregister callback is awaited with a latch for up to 5 seconds, rather than through
        // the Unity list.
        realm("reef").playerUnRegister(success -> unregistered.countDown());
        assertTrue(unregistered.await(5, TimeUnit.SECONDS));
        assertFalse(SSUnityGameIServiceAPI.isLoggedIn());
        assertNull(SSUnityGameIServiceAPI.getPlayerName());
    }

    @Test
    public void westOfUtcEventsSendASignedOffset() throws Exception {
        // The default zone is process-wide, so it is saved here and restored in finally to keep
        // later tests unaffected.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            new File(tmp.getRoot(), "event").mkdir();
            Files.write(new File(tmp.getRoot(), "event/bay.json").toPath(), "[{\"id\":8,\"allow_multiple\":true}]".getBytes("UTF-8"));
            realm("bay");
            SSUnityGameIServiceAPI.playerRegisterToRealm("bay");
            await("OnPlayerRegisterToRealm");

            SSUnityGameIServiceAPI.eventList(false);
            assertEquals(8, new JSONArray(new JSONObject(await("OnEventList")).getString("meta")).getJSONObject(0).getInt("id"));
            // Event 8 allows multiple applies. The first bridge apply counts 1, the direct
            // recommendEventApply adds one more, and the next bridge apply reports 3.
            SSUnityGameIServiceAPI.eventApply(8);
            assertEquals("{\"isSucc\":true,\"eventId\":8,\"count\":1}", await("OnEventApply"));
            SSServiceApi.eventInstance().recommendEventApply(realm("bay"), 8, null, null, (r, c) -> { });
            SSUnityGameIServiceAPI.eventApply(8);
            assertEquals("{\"isSucc\":true,\"eventId\":8,\"count\":3}", await("OnEventApply"));
            // The first apply post must carry tz_offset -18000, which is minus five hours in
            // seconds, New York's standard offset, with its minus sign intact.
            assertEquals("-18000", server.posts("/event/apply/").get(0).get("tz_offset"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
