/*
 * Checks SSUnityGameAppLaunch against Robolectric's package manager in three steps. An installed
 * package is found and an unknown one is not. runApp starts the activity that resolves a URL
 * scheme. installApp opens a market URI that carries the package id and a referrer built from its
 * arguments.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import kr.co.sysavan.babysharkfly.UnityPlayerActivityEx;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameAppLaunch;

@RunWith(RobolectricTestRunner.class)
public class SSGameAppLaunchTest {
    private Application app;

    @Before
    public void setUp() {
        // the start runs initSdks, which hands the application and queue to SSGameAppLaunch
        app = Robolectric.buildActivity(UnityPlayerActivityEx.class).setup().get().getApplication();
        // Installs a second package so that isInstalled has something to find.
        PackageInfo other = new PackageInfo();
        other.packageName = "kr.co.sysavan.pinkfong";
        shadowOf(app.getPackageManager()).installPackage(other);
    }

    @Test
    public void isInstalledRunAppAndInstallApp() {
        SSUnityGameAppLaunch launch = SSUnityGameAppLaunch.sharedInstance();
        assertTrue(launch.isInstalled("kr.co.sysavan.pinkfong", ""));
        assertFalse(launch.isInstalled("com.example.unknown", ""));

        // Registers an activity of the installed package for the view intent of this URI, so the
        // shadow package manager can resolve it.
        Intent byScheme = new Intent(Intent.ACTION_VIEW, Uri.parse("pinkfong://open"));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "kr.co.sysavan.pinkfong";
        ri.activityInfo.name = "Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(byScheme, ri);
        launch.runApp("", "pinkfong://open");
        // The started intent must carry the very URI that was passed to runApp.
        assertEquals("pinkfong://open", shadowOf(app).getNextStartedActivity().getDataString());

        launch.installApp("babysharkfly_android_googlemarket", "kr.co.sysavan.pinkfong", "crosspromo", "fall");
        Uri market = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("market", market.getScheme());
        assertEquals("kr.co.sysavan.pinkfong", market.getQueryParameter("id"));
        // The expected source is built from the first argument: its first and last
        // underscore-separated parts, joined by a dot and prefixed with app_. The medium and
        // campaign are the third and fourth arguments as given.
        assertEquals("utm_source=app_babysharkfly.googlemarket&utm_medium=crosspromo&utm_campaign=fall",
                market.getQueryParameter("referrer"));
    }
}
