/*
 * Stand-in for the game's own servers (patch/CMS and web-log), which can't be had here.
 * A plain local HTTP server on 127.0.0.1 (a free port): GET serves the files of the folder
 * its caller gives it as they are; every POST is kept (path and form fields, in order) so a
 * caller can read what the client sent.
 */
package kr.co.sysavan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
    private final HttpServer mServer;
    private final File mRoot;
    private final List<Map<String, String>> mPosts = new ArrayList<Map<String, String>>();

    public GameServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handleFile);
        PlayerApi.register(this, root);
        PushApi.register(this);
        mServer.start();
    }

    /** http://127.0.0.1:port + path */
    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public HttpServer httpServer() {
        return mServer;
    }

    /** The form fields of each POST to the path, in order */
    public synchronized List<Map<String, String>> posts(String path) {
        List<Map<String, String>> res = new ArrayList<Map<String, String>>();
        for (Map<String, String> p : mPosts) {
            if (path.equals(p.get(":path"))) {
                res.add(p);
            }
        }
        return res;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Reads the request's form fields (url query and form body); a POST is kept */
    public Map<String, String> readForm(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put(":path", ex.getRequestURI().getPath());
        parseForm(ex.getRequestURI().getRawQuery(), form);
        if ("POST".equals(ex.getRequestMethod())) {
            parseForm(new String(readAll(ex.getRequestBody()), "UTF-8"), form);
            synchronized (this) {
                mPosts.add(form);
            }
        }
        return form;
    }

    public static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private void handleFile(HttpExchange ex) throws IOException {
        readForm(ex);
        File f = new File(mRoot, ex.getRequestURI().getPath());
        if ("GET".equals(ex.getRequestMethod()) && f.isFile()) {
            send(ex, HttpURLConnection.HTTP_OK, Files.readAllBytes(f.toPath()));
        } else if ("POST".equals(ex.getRequestMethod())) {
            send(ex, HttpURLConnection.HTTP_OK, "{}".getBytes("UTF-8"));
        } else {
            send(ex, HttpURLConnection.HTTP_NOT_FOUND, new byte[0]);
        }
    }

    private static void parseForm(String raw, Map<String, String> form) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) {
            baos.write(buf, 0, n);
        }
        return baos.toByteArray();
    }
}
