/*
 * Drives SSUnityGamePatcher against a local GameServer that serves files written into a temporary
 * folder. Unity callbacks are recorded as "method:message" strings. A run starts with initPatcher.
 * The patcher fetches version.json and the list it points to, then sends CHECK and waits.
 * resumeCheckToBeUpdatedFile hands it the files to fetch, and it ends with COMPLETE. Work is
 * queued to the UI thread, so every wait also idles the main looper. The tests also cover the
 * fatal and force-update dialogs, event popups, a part-file download, and reuse of the connection.
 */
package kr.co.sysavan.ssgamelib.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import kr.co.sysavan.SSGamePatcher;
import kr.co.sysavan.server.GameServer;
import kr.co.sysavan.ssgamelib.SSDownloadTask;
import kr.co.sysavan.sspatcher.R;
import kr.co.sysavan.sspatcher.SSAppProperty;
import kr.co.sysavan.sspatcher.SSFileHelper;
import kr.co.sysavan.sspatcher.SSNetworkThreadExecutor;
import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspatcher.SSWebLog;
import kr.co.sysavan.sspatcher.popup.ImagePopupView;

@RunWith(RobolectricTestRunner.class)
public class SSUnityGamePatcherTest {
    /**
     * Sent once the list config "[1,2]" is loaded and the patcher waits for the game's file list.
     */
    private static final String CHECK = "onSSPatcherCheckToBeUpdatedFileUnity:[1,2]";
    private static final String COMPLETE = "onSSPatcherPatchComplete:";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Synchronized because waitFor reads it while callbacks may add to it from another thread.
     */
    private final List<String> unity = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A shared instance, so setUp wires it to this test's activity, listener and recorder every
     * time.
     */
    private final SSUnityGamePatcher patcher = SSUnityGamePatcher.sharedInstance();
    private Activity act;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        // as the game's start joins them (UnityPlayerNativeActivity / SSUnityGameInitializer)
        act = Robolectric.buildActivity(Activity.class).setup().get();
        SSGamePatcher.setActivity(act);
        SSGamePatcher.setApplication(act.getApplication());
        // Patcher work posted here runs on the UI thread, so it only happens while the main looper
        // is idled.
        SSGamePatcher.setQueueMessage(r -> act.runOnUiThread(r));
        patcher.setActivity(act);
        patcher.setUnityListener("Patcher");
        patcher.setUnityCBHandler((o, m, msg) -> unity.add(m + ":" + msg));
        // Removes a stored version.json so that one test's run doesn't carry over into the next.
        SSFileHelper.getPrivateLocalFile("version.json").delete();
        server = new GameServer(tmp.getRoot());
        SSPatcher.inst().setVersionUrl(server.url("/version.json"));
        SSWebLog.inst().setServerUrl(server.url("/weblog"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes a file for the server and returns its MD5 as 32 lowercase hex digits; %032x keeps the
     * leading zeros that BigInteger drops.
     */
    private String put(String name, String text) throws Exception {
        byte[] bytes = text.getBytes("UTF-8");
        Files.write(new File(tmp.getRoot(), name).toPath(), bytes);
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    /**
     * Writes list.json with data "[1,2]" and a version.json that points to it with its checksum.
     * app_info gets the given fields plus the notice "Get 2.0". more is added as further top-level
     * fields and so must start with a comma, e.g. ",\"event\":[...]".
     */
    private void layOut(String appInfo, String more) throws Exception {
        String list = put("list.json", "{\"data\":\"[1,2]\"}");
        put("version.json", "{\"listdata\":{\"url\":\"" + server.url("/list.json") + "\",\"checksum\":\"" + list
                + "\",\"localpath\":\"list.json\"},\"app_info\":{" + appInfo + ",\"notice\":\"Get 2.0\"}" + more + "}");
    }

    /**
     * Returns quietly after at most 1000 rounds of 10 ms, so callers assert the outcome
     * themselves.
     */
    private void waitFor(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A file entry with the server URL and the checksum the patcher is to verify.
     */
    private String file(String name, String md5) {
        return "{\"url\":\"" + server.url("/" + name) + "\",\"checksum\":\"" + md5 + "\"}";
    }

    private void patchUntilCheck(String more) throws Exception {
        // Server version 1.0 matches the app's version, so no update dialog stops the run before
        // CHECK.
        layOut("\"version\":1.0", more);
        patcher.initPatcher("{\"cmsId\":\"9\",\"appId\":\"babyshark\"}");
        waitFor(() -> unity.contains(CHECK));
    }

    @Test
    public void firstInstallPatchDownloadsWhatTheGameAsksFor() throws Exception {
        String a = put("a.txt", "alpha");
        String b = put("b.txt", "beta");
        patchUntilCheck("");
        // With no stored version.json, the first-install notice comes before CHECK.
        assertEquals("[onSSPatcherFirstTimeAppInstall:, " + CHECK + "]", unity.toString());

        patcher.resumeCheckToBeUpdatedFile("[" + file("a.txt", a) + "," + file("b.txt", b) + "]");
        waitFor(() -> unity.contains(COMPLETE));
        // With two files, status goes 0.0, 50.0 and 100.0 after 0, 1 and 2 downloads, then a final
        // 100, then COMPLETE.
        assertEquals("[onSSPatcherFirstTimeAppInstall:, " + CHECK + ", onSSPatcherDownloadStatus:0.0, "
                + "onSSPatcherDownloadStatus:50.0, onSSPatcherDownloadStatus:100.0, "
                + "onSSPatcherDownloadStatus:100, " + COMPLETE + "]", unity.toString());
        // The saved copy of a.txt hashes to the checksum it was served with.
        assertEquals(a, patcher.calcMD5(patcher.getPatchFilePath(server.url("/a.txt"))));
        assertEquals("beta", patcher.getTextDataFromUrl(server.url("/b.txt")));
        assertEquals("[1,2]", patcher.getListConfig());
        // The weblog post comes after completion, so it is awaited separately.
        waitFor(() -> !server.posts("/weblog").isEmpty());
        assertFalse(server.posts("/weblog").isEmpty());
    }

    @Test
    public void aFileWhoseMD5DoesNotMatchIsNotKept() throws Exception {
        put("c.txt", "gamma");
        patchUntilCheck("");
        // c.txt is served as "gamma" but listed with the MD5 of "delta"; the run still completes,
        // but the file isn't kept.
        patcher.resumeCheckToBeUpdatedFile("[" + file("c.txt", put("other.txt", "delta")) + "]");
        waitFor(() -> unity.contains(COMPLETE));
        assertFalse(patcher.isPatchFileExist(server.url("/c.txt")));
    }

    @Test
    public void aContentDownloadOverAPartFileKeepsOneWholeCopy() throws Exception {
        // as SSGameContentProxy.download starts it; the server answers a range with the whole file
        String md5 = put("stage2.bin", "baby shark doo doo");
        // A 4-byte part file "baby" is already in place, so the task asks for a range.
        File dir = tmp.newFolder("downloads");
        Files.write(new File(dir, "stage2.bin").toPath(), "baby".getBytes("UTF-8"));
        SSDownloadTask task = new SSDownloadTask(act, "stage2.bin", server.url("/stage2.bin"), "stage2.bin", md5);
        task.setRootPath(dir.getPath());
        task.execute(SSNetworkThreadExecutor.inst());
        assertTrue(task.validateCheckSum(false));
        // The whole 18-byte text, not the part file with the full body appended after it.
        assertEquals("baby shark doo doo", new String(Files.readAllBytes(new File(dir, "stage2.bin").toPath()), "UTF-8"));
    }

    @Test
    public void aServerThatAnswersNothingEndsInTheFatalDialog() throws Exception {
        // With the server stopped, version.json can't be fetched and the patcher ends at the
        // connection-failure dialog.
        server.stop();
        patcher.initPatcher("{\"cmsId\":\"9\",\"appId\":\"babyshark\"}");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(act.getString(R.string.sspatcher_fatal_failed_to_connect_to_server),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aNewerAppVersionShowsTheForceUpdateDialog() throws Exception {
        // Server version 2.0 is above the app's 1.0 and force_update is 1, so the notice is shown
        // with an update button and the patch never completes.
        layOut("\"version\":2.0,\"force_update\":1", "");
        patcher.initPatcher("{\"cmsId\":\"9\",\"appId\":\"babyshark\"}");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Get 2.0", shadowOf(dlg).getMessage().toString());
        assertEquals(act.getString(R.string.sspatcher_dlg_update), dlg.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(unity.toString(), unity.contains(COMPLETE));
    }

    @Test
    public void showEventsShowsAnAlertAndItsCloseReachesUnity() throws Exception {
        // An alert event whose date window covers now and which may be shown once.
        patchUntilCheck(",\"event\":[{\"event_id\":\"e1\",\"start_date\":\"20000101000000\",\"end_date\":\"29991231235959\","
                + "\"dialog\":{\"type\":\"alert\",\"title\":\"Sale\",\"message\":\"Half price\",\"close_btn\":\"Close\"},"
                + "\"expose\":{\"type\":\"times\",\"value\":1}}]");
        // No files to fetch, so the run goes straight on to completion and the event is ready to
        // show.
        patcher.resumeCheckToBeUpdatedFile("[]");
        waitFor(() -> unity.contains(COMPLETE));
        patcher.showEvents();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Half price", shadowOf(dlg).getMessage().toString());
        // Closing with the negative button, the close_btn, reaches Unity as a popup-closed
        // message.
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onSSPatcherEventPopupClosed:0", unity.get(unity.size() - 1));
    }

    @Test
    public void aFileTheServerLacksIsAskedForAgainOnTheSameConnection() throws Exception {
        Set<Integer> ports = Collections.synchronizedSet(new HashSet<Integer>());
        // Answers 404 and records the client port; one port means each attempt at the missing file
        // used the same connection.
        server.httpServer().createContext("/gone.txt", ex -> {
            ports.add(ex.getRemoteAddress().getPort());
            GameServer.send(ex, 404, "Not Found".getBytes("UTF-8"));
        });
        patchUntilCheck("");
        patcher.resumeCheckToBeUpdatedFile("[" + file("gone.txt", put("x.txt", "x")) + "]");
        waitFor(() -> unity.contains(COMPLETE));
        assertEquals(1, ports.size());
    }

    @Test
    public void anAppVersionNameWithACommaCountsAsThatVersion() throws Exception {
        // The app's version name "1,2" must read as 1.2 to match the server, so the run reaches
        // CHECK with no update dialog.
        shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).versionName = "1,2";
        layOut("\"version\":1.2", "");
        patcher.initPatcher("{\"cmsId\":\"9\",\"appId\":\"babyshark\"}");
        waitFor(() -> unity.contains(CHECK));
        // The recorded calls are the failure message, to show where the run stopped.
        assertTrue(unity.toString(), unity.contains(CHECK));
    }

    /**
     * Depth-first search of the view tree for the first ImagePopupView; null if there is none.
     */
    private ImagePopupView popup(View v) {
        if (v instanceof ImagePopupView) {
            return (ImagePopupView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImagePopupView p = popup(((ViewGroup) v).getChildAt(i));
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    @Test
    public void anImageEventsCloseAreaFitsTheImageAndItsPushLinkShowsItAgain() throws Exception {
        // A 200×100 image whose close_rect [0,0,200,100] covers all of it.
        BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "png", new File(tmp.getRoot(), "ev.png"));
        // Hashes the bytes ImageIO actually wrote, since the PNG bytes aren't fixed in advance.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(
                Files.readAllBytes(new File(tmp.getRoot(), "ev.png").toPath()))));
        patchUntilCheck(",\"event\":[{\"event_id\":\"img1\",\"start_date\":\"20000101000000\",\"end_date\":\"29991231235959\","
                + "\"dialog\":{\"type\":\"image\",\"image\":{\"url\":\"" + server.url("/ev.png") + "\",\"checksum\":\"" + md5
                + "\",\"localpath\":\"ev.png\"},\"close_rect\":[0,0,200,100]},\"expose\":{\"type\":\"times\",\"value\":3}}]");
        patcher.resumeCheckToBeUpdatedFile("[]");
        waitFor(() -> unity.contains(COMPLETE));
        // Pass 0 shows the event normally; pass 1 shows it again as a push-linked event with the
        // "img" prefix, expiring in 60 s.
        for (int shown = 0; shown < 2; shown++) {
            if (shown == 1) {
                // as a push that links the event leaves it
                SSAppProperty.setAppProperty(act, SSPatcher.APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX, "img");
                SSAppProperty.setAppProperty(act, SSPatcher.APP_PROPERTY_LINKED_POPUP_EVENT_EXPIRED_TIME, String.valueOf(System.currentTimeMillis() + 60000));
            }
            patcher.showEvents();
            shadowOf(Looper.getMainLooper()).idle();
            ImagePopupView vw = popup(act.getWindow().getDecorView());
            assertNotNull("shown " + shown, vw);
            // Child 1 is the close area; it is as wide as the popup because the close rect spans
            // the image's full width.
            assertEquals(vw.getLayoutParams().width, vw.getChildAt(1).getLayoutParams().width);
            // Tapping the close area closes the popup and tells Unity.
            vw.getChildAt(1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("onSSPatcherEventPopupClosed:0", unity.get(unity.size() - 1));
        }
    }
}
