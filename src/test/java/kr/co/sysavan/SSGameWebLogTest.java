/*
 * Checks that SSGameWebLog hands events to SSWebLog, which posts them to a local GameServer that
 * serves a temporary folder and records form posts by path. Each test points SSWebLog at the
 * server and sets its default info before sending, then polls, idling the main looper, until the
 * posts arrive. The server is stopped before its recorded posts are read.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kr.co.sysavan.server.GameServer;
import kr.co.sysavan.sspatcher.SSWebLog;

@RunWith(RobolectricTestRunner.class)
public class SSGameWebLogTest {
    /**
     * The root the GameServer serves from; JUnit removes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sendLogPostsTheLogWithItsArgsAndTheDeviceId() throws Exception {
        GameServer server = new GameServer(tmp.getRoot());
        Application app = RuntimeEnvironment.getApplication();
        SSWebLog.inst().setServerUrl(server.url("/weblog"));
        // as SSUnityGameInitializer sets it up
        SSWebLog.inst().setDefaultInfo(app, "9", app.getPackageName());

        // Arguments added before sendLog go into that event's entry, here as "stage":"3".
        SSGameWebLog.addLogArgs("stage", "3");
        SSGameWebLog.sendLog("stage_clear");
        // Polls up to 1000 times at 10 ms (about 10 s), idling the main looper so callbacks posted
        // to it can run.
        for (int i = 0; i < 1000 && server.posts("/weblog").isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
        // The form field "data" holds JSON with the device id and an array of log entries.
        JSONObject data = new JSONObject(server.posts("/weblog").get(0).get("data"));
        assertEquals(SSGameWebLog.getDeviceID(), data.getString("id"));
        JSONObject log = data.getJSONArray("log").getJSONObject(0);
        assertEquals("stage_clear", log.getString("event"));
        assertEquals("3", log.getString("stage"));
    }

    @Test
    public void logsSentOneAfterAnotherGoOverOneConnection() throws Exception {
        GameServer server = new GameServer(tmp.getRoot());
        Set<Integer> ports = Collections.synchronizedSet(new HashSet<Integer>());
        // Records the client port of each request to "/weblog"; the same port for both posts means
        // one connection was kept open and reused.
        server.httpServer().createContext("/weblog", ex -> {
            ports.add(ex.getRemoteAddress().getPort());
            // The loop counts through server.posts, so the handler still reads the form with
            // readForm before it answers.
            server.readForm(ex);
            GameServer.send(ex, 200, "{}".getBytes("UTF-8"));
        });
        Application app = RuntimeEnvironment.getApplication();
        SSWebLog.inst().setServerUrl(server.url("/weblog"));
        SSWebLog.inst().setDefaultInfo(app, "9", app.getPackageName());

        SSGameWebLog.sendLog("stage_start");
        for (int i = 0; i < 1000 && server.posts("/weblog").size() < 2; i++) {
            // The second event is queued after about 1 s, once the first send has had time to
            // finish.
            if (i == 100) {
                SSGameWebLog.sendLog("stage_clear");
            }
            // sends what is queued once the send before it is done
            SSWebLog.inst().sendLogToServer();
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
        assertEquals(2, server.posts("/weblog").size());
        // Two posts from one client port: the second went over the first one's connection.
        assertEquals(1, ports.size());
    }
}
