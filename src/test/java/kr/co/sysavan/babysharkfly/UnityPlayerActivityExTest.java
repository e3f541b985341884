/*
 * Starts the game activity under Robolectric, runs SSUnityGameInitializer on it and checks two
 * things. A message box's button press reaches Unity as a recorded UnityPlayer message. Without
 * the "ssPushIcon" meta-data, SSPush falls back to the application icon.
 */
package kr.co.sysavan.babysharkfly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import kr.co.sysavan.ssgamelib.unity.SSUnityGameInitializer;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameMsgBox;
import kr.co.sysavan.sspush.SSPush;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityExTest {

    @Test
    public void unityStartsTheGameAndAMessageBoxAnswersUnity() {
        // setup() runs the activity through create, start and resume; it must not finish itself
        // while starting.
        UnityPlayerActivityEx activity = Robolectric.buildActivity(UnityPlayerActivityEx.class).setup().get();
        assertFalse(activity.isFinishing());

        SSUnityGameInitializer.Initialize(activity);
        SSUnityGameMsgBox box = SSUnityGameMsgBox.sharedInstance();
        box.setUnityListener("GameManager");
        // Box id 3 with the buttons Yes and No.
        box.show(3, "Baby Shark", "Play again?", new String[]{"Yes", "No"}, 0);
        // The dialog is shown through the main looper, so it has to be idled before the dialog can
        // be found.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The last recorded message is object, method and message: "3_0" is box id 3 with button
        // index 0, the positive button.
        String[] last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertArrayEquals(new String[]{"GameManager", "OnMsgBoxResult", "3_0"}, last);
    }

    @Test
    public void aManifestWithoutAPushIconStartsWithTheAppIcon() {
        UnityPlayerActivityEx activity = Robolectric.buildActivity(UnityPlayerActivityEx.class).setup().get();
        // The meta-data is removed before Initialize, so the small push icon falls back to the
        // application icon.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData.remove("ssPushIcon");

        SSUnityGameInitializer.Initialize(activity);
        assertEquals(activity.getApplicationInfo().icon, SSPush.getSmallIconResVal(activity));
    }
}
