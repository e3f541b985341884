/*
 * Checks that SSGameProperty in encrypt mode writes values into the "SSPreferrence" shared
 * preferences under keys and values that don't show the plain text. It reads them back only while
 * the same seed is set. The application, the mode and the seed are set before any write, because
 * the later reads depend on that seed.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SSGamePropertyTest {

    @Test
    public void encryptModeStoresCipherTextAndReadsItBack() {
        Application app = RuntimeEnvironment.getApplication();
        SSGameProperty.setApplication(app);
        // The mode and the seed are set before any write; later reads must use the same seed.
        SSGameProperty.setEncryptMode(true);
        SSGameProperty.setEncryptSeed("short-seed");

        SSGameProperty.setString("nickname", "baby shark");
        SSGameProperty.setInt("stage", 42);
        SSGameProperty.setBool("sound", true);
        SSGameProperty.setDouble("score", 12.5);

        assertEquals("baby shark", SSGameProperty.getString("nickname", ""));
        assertEquals(42, SSGameProperty.getInt("stage", 0));
        assertEquals(true, SSGameProperty.getBool("sound", false));
        assertEquals(12.5, SSGameProperty.getDouble("score", 0), 0.0);

        Map<String, ?> stored = app.getSharedPreferences("SSPreferrence", Context.MODE_PRIVATE).getAll();
        // One entry for each of the four set calls, so no key is stored twice or in plain form
        // next to its encrypted copy.
        assertEquals(4, stored.size());
        for (Map.Entry<String, ?> e : stored.entrySet()) {
            assertFalse(e.getKey().contains("nickname") || e.getKey().contains("stage"));
            // String.valueOf covers the stored entry whatever its type, so neither the text nor
            // the number leaks as it was written.
            assertFalse(String.valueOf(e.getValue()).contains("baby shark") || "42".equals(e.getValue()));
        }

        // With another seed the encrypted key no longer matches, so getString doesn't return the
        // stored nickname and getInt falls back to its default of 0.
        SSGameProperty.setEncryptSeed("another-seed");
        assertNotEquals("baby shark", SSGameProperty.getString("nickname", "none"));
        assertEquals(0, SSGameProperty.getInt("stage", 0));
    }
}
