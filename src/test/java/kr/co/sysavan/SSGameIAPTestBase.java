/*
 * Shared setup and looper driver for the IAP tests. A subclass calls initIAP first, then SSGameIAP
 * methods, then runUntil with a condition on the unity list. That list holds each callback as its
 * method name, a space and its message.
 */
package kr.co.sysavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kr.co.sysavan.ssgamelib.unity.SSUnityGameIAP;
import kr.co.sysavan.ssiap.GoogleStoreV3;

/** Joins SSGameIAP (and SSGameProperty, where it keeps the latest validation JSON) as UnityPlayerNativeActivity does and records what reaches Unity. */
abstract class SSGameIAPTestBase {
    final List<String> unity = new ArrayList<String>();
    Activity host;

    void initIAP() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The object name given to the callback is dropped; only the method and message are kept.
        SSUnityGameIAP.sharedInstance().setUnityCBHandler((object, method, message) -> unity.add(method + " " + message));
        SSGameProperty.setApplication(RuntimeEnvironment.getApplication());
        SSGameProperty.setEncryptMode(true);
        SSGameIAP.setApplication(RuntimeEnvironment.getApplication());
        SSGameIAP.setActivity(host);
        SSGameIAP.initIAP("test-public-key");
        // Queued messages run through the host's runOnUiThread, so they reach the unity list only
        // when runUntil idles the main looper.
        SSGameIAP.setQueueMessage(host::runOnUiThread);
    }

    /** Runs the main looper, starting and ending the store activity as Android would, until done. */
    void runUntil(Callable<Boolean> done) throws Exception {
        ActivityController<GoogleStoreV3> store = null;
        // Stops after 300 rounds of 50 ms looper time, about 15 simulated seconds, without
        // failing. The caller's assertion then reports the missing message.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Any activity the host starts is built as GoogleStoreV3 from that intent.
            Intent started = shadowOf(host).getNextStartedActivity();
            if (started != null) {
                store = Robolectric.buildActivity(GoogleStoreV3.class, started).setup();
            }
            // Once the store activity is finishing, it is taken through pause, stop and destroy,
            // so its end-of-life callbacks run as they would on a device.
            if (store != null && store.get().isFinishing()) {
                store.pause().stop().destroy();
                store = null;
            }
        }
    }
}
