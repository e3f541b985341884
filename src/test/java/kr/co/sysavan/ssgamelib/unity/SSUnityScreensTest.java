/*
 * Opens each screen through its SSUnity* wrapper on a plain Robolectric activity and records what
 * Unity receives as "object method message". The screens are the message box, coupon page, board
 * page, web view and permission popup. Each test first sets the screen's activity and a queue that
 * runs tasks at once, then drives the dialog or the started activity's WebViewClient. The recorded
 * list is checked at the end.
 */
package kr.co.sysavan.ssgamelib.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.SSGameBoard;
import kr.co.sysavan.SSGameCoupon;
import kr.co.sysavan.SSGameMsgBox;
import kr.co.sysavan.SSGameWebView;
import kr.co.sysavan.ssboard.SSBoardActivity;
import kr.co.sysavan.sscoupon.SSCouponActivity;
import kr.co.sysavan.sspatcher.SSUDID;
import kr.co.sysavan.sspermission.R;
import kr.co.sysavan.sswebview.SSWebViewActivity;

// The screens through their SSUnity* wrappers; the answers Unity gets are recorded
@RunWith(RobolectricTestRunner.class)
public class SSUnityScreensTest {
    private final List<String> unity = new ArrayList<>();
    /**
     * Unity messages are recorded in call order, so the tests can compare the whole list as one
     * string.
     */
    private final SSUnityCBHandler recorder = (o, m, msg) -> unity.add(o + " " + m + " " + msg);
    private Activity act;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        CookieSyncManager.createInstance(act); // a real WebView allows CookieSyncManager.getInstance(); the shadow one doesn't
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next intent the activity started, checks that it targets cls, and builds that
     * activity from the intent.
     */
    private <T extends Activity> T startedActivity(Class<T> cls) {
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void msgBoxSendsPressedButtonCancelAndInput() {
        SSGameMsgBox.setActivity(act);
        // Tasks run inline, so dialogs appear without waiting for the queue.
        SSGameMsgBox.setQueueMessage(Runnable::run);
        SSUnityGameMsgBox box = SSUnityGameMsgBox.sharedInstance();
        box.setUnityCBHandler(recorder);
        box.setUnityListener("Game");

        box.show(7, "Title", "Sure?", new String[]{"Yes", "No"}, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        box.show(8, "Title", "Again?", new String[]{"Yes", "No"}, 0);
        idle();
        // Cancelling box 8 instead of pressing a button reports 99: "8_99".
        ShadowDialog.getLatestDialog().cancel();
        idle();

        // Clears the earlier buttons before the input box gets its single OK button.
        SSGameMsgBox.reset();
        SSGameMsgBox.addBtn("OK");
        SSGameMsgBox.showMsgInputBox("Name", "Your name?", 9, 9);
        idle();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.editTextDialogUserInput)).setText("shark");
        // Reported as id, button index and the typed text: "9_0_shark".
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("[Game OnMsgBoxResult 7_1, Game OnMsgBoxResult 8_99, Game OnMsgInputBoxResult 9_0_shark]", unity.toString());
    }

    @Test
    public void couponPageSendsRegisteredFailedAndClosed() {
        SSGameCoupon.setActivity(act);
        SSGameCoupon.setQueueMessage(Runnable::run);
        SSUnityGameCoupon coupon = SSUnityGameCoupon.sharedInstance();
        coupon.setUnityCBHandler(recorder);
        coupon.setUnityListener("Game");

        coupon.showCouponPage("1.0.3", "+0900");
        idle();

        SSCouponActivity page = startedActivity(SSCouponActivity.class);
        WebView web = page.findViewById(R.id.wv_main);
        // The URL carries the device id and the encoded values: "{}" becomes %7B%7D and "+0900"
        // becomes %2B0900.
        assertEquals("https://coupon.example/webview/v1/?site=sysavan&device_id=" + SSUDID.getSSUDID(act)
                + "&auto=auto&overview=true&overwriteuseragent=false&condition=%7B%7D&tz_offset=%2B0900", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // The product is 1,700,003,840,000 ms.
        SystemClock.setCurrentTimeMillis(12_970_000L * 131_072); // a wall-clock time (Nov 2023); the same link tapped twice at once registers once
        String register = "sscoupon://cmd?action=register&status=success&coupon_code=SHARK7&item_id=gem&next_url=https%3A%2F%2Fcoupon.example%2Fdone";
        client.shouldOverrideUrlLoading(web, register);
        // The same register link twice at one instant gives one onCouponUsed; the page then loads
        // the decoded next_url.
        client.shouldOverrideUrlLoading(web, register);
        idle();
        assertEquals("https://coupon.example/done", shadowOf(web).getLastLoadedUrl());
        // status=used reports isSucc false with an empty itemId.
        client.shouldOverrideUrlLoading(web, "sscoupon://cmd?action=register&status=used&coupon_code=SHARK7&next_url=");
        idle();
        // The close command sends OnCouponClosed with an empty message and finishes the page.
        client.shouldOverrideUrlLoading(web, "sscoupon://cmd?action=close");
        idle();

        // itemId carries the coupon_code SHARK7, not the item_id gem.
        assertEquals("[Game onCouponUsed {\"isSucc\":true,\"itemId\":\"SHARK7\"}, Game onCouponUsed {\"isSucc\":false,\"itemId\":\"\"}, Game OnCouponClosed ]", unity.toString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void boardPageClosedByThePage() {
        SSGameBoard.setActivity(act);
        SSGameBoard.setQueueMessage(Runnable::run);
        SSUnityGameBoard board = SSUnityGameBoard.sharedInstance();
        board.setUnityCBHandler(recorder);
        board.setUnityListener("Game");

        // The language, board id, board name, fullscreen flag and tag appear in the URL in that
        // order.
        board.showBoardPage("babyshark", "notice", "ko", "KR", true, "", "", "");
        idle();

        SSBoardActivity page = startedActivity(SSBoardActivity.class);
        WebView web = page.findViewById(R.id.wv_main);
        assertEquals("https://board.example?lang=ko&board_id=babyshark&board_name=notice&fullscreen=true&tag=KR&overview=true&overwriteuseragent=false",
                shadowOf(web).getLastLoadedUrl());
        // The page's close link ends the board activity and sends OnBoardClosed.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ssboard://cmd?action=close");
        idle();

        assertEquals("[Game OnBoardClosed ]", unity.toString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void webViewOpensWithTheUrlAndBackCloses() {
        SSGameWebView.setActivity(act);
        // Sets no Unity listener; only the loaded URL and the back-button close are checked.
        SSUnityGameWebView.sharedInstance().showWebView("https://example.com/notice");
        idle();

        SSWebViewActivity page = startedActivity(SSWebViewActivity.class);
        WebView web = page.findViewById(R.id.wv_main);
        assertEquals("https://example.com/notice", shadowOf(web).getLastLoadedUrl());
        assertFalse(web.getSettings().supportMultipleWindows()); // a link to a new window opens in this view
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    @Config(qualifiers = "ko")
    public void permissionPopupConfirmClosesAndIsNotShownAgain() {
        SSUnityGamePermissions perms = SSUnityGamePermissions.sharedInstance();
        perms.setActivity(act);
        perms.setUnityCBHandler(recorder);
        perms.setUnityListener("Game");

        perms.showPermissionDialog();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertTrue(((TextView) popup.findViewById(R.id.sspermission_popup_text)).getText().toString().contains("WRITE_EXTERNAL_STORAGE"));
        // Nothing reaches Unity until the popup is closed.
        assertTrue(unity.isEmpty());
        popup.findViewById(R.id.sspermission_popup_confirm).performClick();
        assertFalse(popup.isShowing());

        // The popup isn't shown again; the same dialog stays the latest, yet a second
        // OnClosePermissionDialog is sent.
        perms.showPermissionDialog();
        assertSame(popup, ShadowDialog.getLatestDialog());
        assertEquals("[Game OnClosePermissionDialog , Game OnClosePermissionDialog ]", unity.toString());
    }
}
