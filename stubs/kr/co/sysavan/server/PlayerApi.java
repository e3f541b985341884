/*
 * Stand-in for the game's player/event/counter server (the ssserviceapi hosts), which can't be had
 * here. Its endpoints are added to a GameServer and keep players (keys, name, metas, connect ids,
 * event applies) and counters in memory. A realm's event catalogue is the JSON array file
 * event/<realm>.json of the GameServer's folder (objects with id and allow_multiple); each event is
 * listed with the asking player's applied_count. set_meta keeps the value as sent (its operator
 * field is not applied). A key the server doesn't know answers HTTP 403. The event endpoints read a
 * tz_offset the client sends as signed whole seconds (+32400, -18000); another form answers HTTP 500.
 */
package kr.co.sysavan.server;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PlayerApi {
    private interface Endpoint {
        /** The answer (JSON or text), null for 403 */
        Object answer(Map<String, String> form) throws Exception;
    }

    private static class Player {
        String realm, publicKey, privateKey, name;
        final Map<String, String> metas = new HashMap<String, String>();
        final Map<Integer, Integer> applied = new HashMap<Integer, Integer>();
    }

    private final GameServer mServer;
    private final File mRoot;
    private final Map<String, Player> mByIdentity = new HashMap<String, Player>();
    private final Map<String, Player> mByPublicKey = new HashMap<String, Player>();
    private final Map<String, Player> mByPrivateKey = new HashMap<String, Player>();
    private final Map<String, JSONObject> mCounters = new HashMap<String, JSONObject>();

    private PlayerApi(GameServer server, File root) {
        mServer = server;
        mRoot = root;
    }

    public static void register(GameServer server, File root) {
        new PlayerApi(server, root).addEndpoints();
    }

    private void addEndpoints() {
        add("/register/", f -> registerPlayer(f, f.get("realm") + "/device/" + f.get("device_id")));
        for (String connect : new String[]{"facebook", "kakao"}) {
            add("/connect/" + connect + "/register/", f -> registerPlayer(f, connectId(connect, f)));
            add("/connect/" + connect + "/meta/", f -> {
                Player p = mByIdentity.get(connectId(connect, f));
                return p == null ? null : tagged(f).put(f.get("key"), parse(p.metas.get(f.get("key"))));
            });
        }
        add("/connect/kakao/payment/", f -> new JSONObject().put("success", mByIdentity.containsKey(connectId("kakao", f))));
        add("/get_meta", f -> {
            Player p = mByPublicKey.get(f.get("public_key"));
            return p == null ? null : String.valueOf(p.metas.get(f.get("key")));
        });
        add("/set_meta/", f -> {
            Player p = mByPrivateKey.get(f.get("private_key"));
            if (p == null) {
                return null;
            }
            p.metas.put(f.get("key"), f.get("value"));
            String getKey = f.containsKey("getkey") ? f.get("getkey") : f.get("key");
            return tagged(f).put("success", true).put(getKey, parse(p.metas.get(getKey)));
        });
        add("/clear_meta/", f -> {
            Player p = mByPrivateKey.get(f.get("private_key"));
            if (p == null) {
                return null;
            }
            p.metas.remove(f.get("key"));
            return tagged(f).put("success", true);
        });
        add("/event/", f -> {
            Player p = mByPublicKey.get(f.get("public_key"));
            if (p == null) {
                return null;
            }
            tzOffset(f);
            JSONArray events = events(p.realm);
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.getJSONObject(i);
                e.put("applied_count", p.applied.getOrDefault(e.getInt("id"), 0));
            }
            return events;
        });
        add("/event/apply/", f -> {
            Player p = mByPrivateKey.get(f.get("private_key"));
            if (p == null) {
                return null;
            }
            tzOffset(f);
            int id = Integer.parseInt(f.get("event_id"));
            int count = p.applied.getOrDefault(id, 0);
            JSONArray events = events(p.realm);
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.getJSONObject(i);
                if (e.getInt("id") == id && (count == 0 || e.optBoolean("allow_multiple"))) {
                    p.applied.put(id, count + 1);
                    return new JSONObject().put("success", true).put("count", count + 1);
                }
            }
            return new JSONObject().put("success", false);
        });
        add("/counter/", f -> {
            String key = f.get(":path").substring("/counter/".length());
            if (f.containsKey("value")) {
                mCounters.put(key, new JSONObject().put("key", key)
                        .put("value", Integer.parseInt(f.get("value"))).put("title", f.get("title")));
            }
            JSONObject c = mCounters.get(key);
            return c != null ? c : new JSONObject().put("key", key).put("value", 0);
        });
    }

    private void add(String path, Endpoint endpoint) {
        mServer.httpServer().createContext(path, ex -> {
            try {
                Object res;
                synchronized (this) {
                    res = endpoint.answer(mServer.readForm(ex));
                }
                if (res == null) {
                    GameServer.send(ex, HttpURLConnection.HTTP_FORBIDDEN, new byte[0]);
                } else {
                    GameServer.send(ex, HttpURLConnection.HTTP_OK, res.toString().getBytes("UTF-8"));
                }
            } catch (Exception e) {
                GameServer.send(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, new byte[0]);
            }
        });
    }

    private JSONObject registerPlayer(Map<String, String> f, String identity) throws Exception {
        Player p = mByIdentity.get(identity);
        boolean isNew = p == null;
        if (isNew) {
            p = new Player();
            p.realm = f.get("realm");
            p.publicKey = UUID.randomUUID().toString();
            p.privateKey = UUID.randomUUID().toString();
            p.name = "player" + (mByPublicKey.size() + 1);
            mByIdentity.put(identity, p);
            mByPublicKey.put(p.publicKey, p);
            mByPrivateKey.put(p.privateKey, p);
        }
        return new JSONObject().put("public_key", p.publicKey).put("private_key", p.privateKey)
                .put("name", p.name).put("realm", p.realm).put("new", isNew);
    }

    private String connectId(String connect, Map<String, String> f) {
        return f.get("client_id") + "/" + connect + "/" + f.get("user_id");
    }

    /** The tz_offset sent, if any; a malformed one throws */
    private static Integer tzOffset(Map<String, String> f) {
        return f.containsKey("tz_offset") ? Integer.valueOf(f.get("tz_offset")) : null;
    }

    private JSONObject tagged(Map<String, String> f) throws Exception {
        return new JSONObject().put("_tag", f.get("_tag"));
    }

    private JSONArray events(String realm) throws Exception {
        File f = new File(mRoot, "event/" + realm + ".json");
        return f.isFile() ? new JSONArray(new String(Files.readAllBytes(f.toPath()), "UTF-8")) : new JSONArray();
    }

    /** A stored meta (JSON text) as a JSON value */
    private static Object parse(String meta) throws Exception {
        return meta == null ? JSONObject.NULL : new JSONTokener(meta).nextValue();
    }
}
