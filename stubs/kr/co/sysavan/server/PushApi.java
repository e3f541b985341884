/*
 * Stand-in for the game's push server (SSPushRegisterTask's PUSHAPI_BASE_URL), which can't be had
 * here: POST {base}/{cmsid}/subscribe/ with the device's registration form, served under /push of
 * a GameServer (base = url("/push")). It keeps the last registration of each device per app.
 */
package kr.co.sysavan.server;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushApi {
    private static final Pattern SUBSCRIBE = Pattern.compile("/push/([^/]+)/subscribe/");
    private static final Map<GameServer, Map<String, Map<String, String>>> sRegistrations =
            new WeakHashMap<GameServer, Map<String, Map<String, String>>>();

    public static void register(final GameServer server) {
        server.httpServer().createContext("/push/", ex -> {
            Map<String, String> form = server.readForm(ex);
            Matcher m = SUBSCRIBE.matcher(form.get(":path"));
            if (!"POST".equals(ex.getRequestMethod()) || !m.matches()) {
                GameServer.send(ex, HttpURLConnection.HTTP_NOT_FOUND, new byte[0]);
                return;
            }
            synchronized (sRegistrations) {
                sRegistrations.computeIfAbsent(server, s -> new HashMap<String, Map<String, String>>())
                        .put(m.group(1) + "/" + form.get("deviceuid"), form);
            }
            GameServer.send(ex, HttpURLConnection.HTTP_OK, "{}".getBytes("UTF-8"));
        });
    }

    /** The last registration (form fields) the device sent for the app, or null */
    public static Map<String, String> registration(GameServer server, String cmsid, String deviceuid) {
        synchronized (sRegistrations) {
            Map<String, Map<String, String>> regs = sRegistrations.get(server);
            return regs == null ? null : regs.get(cmsid + "/" + deviceuid);
        }
    }
}
