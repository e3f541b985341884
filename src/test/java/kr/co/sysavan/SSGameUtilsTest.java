/*
 * Checks SSGameUtils' time helpers, device and app info, its Unity wrapper, the support e-mail and
 * web-page intents, and app termination. All of these run against an activity started in setUp.
 * The activity's start hands the application and activity to the library, so every test here
 * relies on setUp having run first.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.sysavan.babysharkfly.UnityPlayerActivityEx;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameUtils;

@RunWith(RobolectricTestRunner.class)
public class SSGameUtilsTest {
    /**
     * Used to read the intents the helpers start and to see that terminateApp finishes the
     * activity.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // the start runs initSdks, which hands the application and activity on
        activity = Robolectric.buildActivity(UnityPlayerActivityEx.class).setup().get();
    }

    @Test
    public void timeHelpers() throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // 2020 is a leap year: 2020-02-28 plus 172800 s passes 02-29 and lands on 03-01 at
        // midnight.
        assertEquals("20200301000000", SSGameUtils.getTimeWithDelta("20200228000000", 2 * 24 * 3600));
        // 30 days: past what an int of milliseconds holds
        assertEquals("20200131000000", SSGameUtils.getTimeWithDelta("20200101000000", 30 * 24 * 3600));
        // Now plus 30 days (2,592,000 s), parsed back and compared with the clock in seconds,
        // within a 5 s tolerance for the time the call takes.
        long later = sdf.parse(SSGameUtils.getLocalTimeWithDelta(30 * 24 * 3600)).getTime();
        assertEquals(30 * 24 * 3600L, (later - System.currentTimeMillis()) / 1000, 5);
        // One hour between the two timestamps gives 3600 seconds.
        assertEquals(3600, SSGameUtils.getElapsedTimeInSec("20200101000000", "20200101010000"));
        // 1500000000.0 seconds since 1970 is formatted in the default time zone, the same as
        // SimpleDateFormat formats the matching milliseconds.
        assertEquals(sdf.format(new Date(1500000000000L)), SSGameUtils.convertTimeFrom1970Time(1500000000.0));
        // Seconds since 1970 as a double, allowed to differ from the clock by up to 2 s.
        assertEquals(System.currentTimeMillis() / 1000.0, SSGameUtils.timeFrom1970(), 2);
        // The zone's current offset, including daylight saving, converted from milliseconds to
        // seconds.
        assertEquals(java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000, SSGameUtils.getTimeZoneOffsetInSec());

        // Input that can't be parsed gives an empty string and 0 instead of an exception.
        assertEquals("", SSGameUtils.getTimeWithDelta("not a date", 10));
        assertEquals(0, SSGameUtils.getElapsedTimeInSec("yesterday", "20200101010000"));
    }

    @Test
    public void deviceAndAppInfo() {
        // The version reported for the app under test is expected to be 1.0.
        assertEquals("1.0", SSGameUtils.getAppVersion());
        assertFalse(SSGameUtils.getIsTVMode());
        assertEquals(java.util.Locale.getDefault().getCountry(), SSGameUtils.getCountryCode());
        // Only requires some connection state other than None.
        assertTrue(SSGameUtils.getNetworkState() != SSGameUtils.SSGameNetworkState.SSGameNetworkStateNone.ordinal());
        String udid = SSGameUtils.getUniqueDeviceId();
        // The id must be at least 4 characters and identical on a second call.
        assertTrue(udid.length() >= 4);
        assertEquals(udid, SSGameUtils.getUniqueDeviceId());
        // The device summary for e-mails includes a storage line.
        assertTrue(SSGameUtils.deviceInfoForEmail().contains("AvailableStorage: "));

        // The Unity wrapper reports the same Build and Locale values, with the language code
        // upper-cased.
        SSUnityGameUtils u = SSUnityGameUtils.sharedInstance();
        assertEquals(android.os.Build.VERSION.RELEASE, u.getOSVersion());
        assertEquals(java.util.Locale.getDefault().getLanguage().toUpperCase(), u.getLanguageCode());
        assertEquals(android.os.Build.MODEL, u.getDeviceModelName());
    }

    @Test
    public void emailWebPageAndTerminate() {
        // Returns true once the ACTION_SEND intent is started; the body text comes first in
        // EXTRA_TEXT, followed by a separator and the app name.
        assertTrue(SSGameUtils.sendCSEmail("", null, "It crashed", true));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // One recipient: the support address.
        assertArrayEquals(new String[]{"support@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Baby Shark Fly", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("It crashed\n\n--------\nAppName: Baby Shark Fly"));

        // openWebPage starts an activity whose data string is exactly the URL it was given.
        SSGameUtils.openWebPage("https://example.com/help");
        assertEquals("https://example.com/help", shadowOf(activity).getNextStartedActivity().getDataString());

        // Finishes the activity and kills the app's own process, which ShadowProcess records
        // instead of ending the test JVM.
        SSGameUtils.terminateApp();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
