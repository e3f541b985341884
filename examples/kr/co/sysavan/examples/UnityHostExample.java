/*
 * The start of the program, with this example playing Unity's part (run: mvn -q test -Dtest=UnityHostExample).
 * It lays out a folder for the game-server stand-in (a version JSON, a list JSON and two small files with
 * their real MD5s), launches UnityPlayerActivityEx as Unity would, calls SSUnityGameInitializer.Initialize,
 * runs the patch (answering the check message as a game does) and prints each Unity message as it arrives.
 */
package kr.co.sysavan.examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import kr.co.sysavan.babysharkfly.UnityPlayerActivityEx;
import kr.co.sysavan.server.GameServer;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameInitializer;
import kr.co.sysavan.ssgamelib.unity.SSUnityGamePatcher;
import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspatcher.SSWebLog;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static String put(File root, String name, String text) throws Exception {
        byte[] bytes = text.getBytes("UTF-8");
        Files.write(new File(root, name).toPath(), bytes);
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    @Test
    public void run() throws Exception {
        File root = Files.createTempDirectory("gameserver").toFile();
        GameServer server = new GameServer(root);
        JSONArray files = new JSONArray()
                .put(new JSONObject().put("url", server.url("/shark.txt")).put("checksum", put(root, "shark.txt", "baby shark doo doo")))
                .put(new JSONObject().put("url", server.url("/stage1.json")).put("checksum", put(root, "stage1.json", "{\"stage\":1}")));
        String listMD5 = put(root, "list.json", new JSONObject().put("data", files.toString()).toString());
        put(root, "version.json", new JSONObject()
                .put("listdata", new JSONObject().put("url", server.url("/list.json")).put("checksum", listMD5).put("localpath", "list.json"))
                .put("app_info", new JSONObject().put("version", 1.0).put("force_update", 0).put("notice", "")).toString());
        SSPatcher.inst().setVersionUrl(server.url("/version.json"));
        SSWebLog.inst().setServerUrl(server.url("/weblog"));

        UnityPlayerActivityEx activity = Robolectric.buildActivity(UnityPlayerActivityEx.class).setup().get();
        SSUnityGameInitializer.Initialize(activity);
        SSUnityGamePatcher patcher = SSUnityGamePatcher.sharedInstance();
        patcher.setUnityListener("PatchManager");
        patcher.initPatcher("{\"cmsId\":\"babysharkfly_android_googlemarket\",\"appId\":\"babysharkfly\"}");

        int seen = 0;
        boolean complete = false;
        for (long end = System.currentTimeMillis() + 30000; !complete && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (UnityPlayer.messages) {
                if (seen == UnityPlayer.messages.size()) {
                    UnityPlayer.messages.wait(20);
                    continue;
                }
            }
            String[] m = UnityPlayer.messages.get(seen++);
            System.out.println("Unity <- " + m[0] + "." + m[1] + "(" + m[2] + ")");
            if ("onSSPatcherCheckToBeUpdatedFileUnity".equals(m[1])) {
                // the game asks for every file of the list
                patcher.resumeCheckToBeUpdatedFile(m[2]);
            }
            complete = "onSSPatcherPatchComplete".equals(m[1]);
        }
        System.out.println(complete ? "patch complete: " + patcher.getTextDataFromUrl(server.url("/shark.txt")) : "patch did not complete");
        server.stop();
    }
}
