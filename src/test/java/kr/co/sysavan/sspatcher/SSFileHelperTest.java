/*
 * Checks SSFileHelper against the Robolectric app's files dir. A relative path with subfolders is
 * expected to map under getFilesDir, text containing Hangul must round-trip, and a second write
 * must replace the content. A file that does not exist must read and hash as null.
 */
package kr.co.sysavan.sspatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SSFileHelperTest {

    @Test
    public void writesReadsAndHashesFilesUnderTheFilesDir() {
        // getPrivateLocalFile is expected to resolve paths against this shared context, so it is
        // initialized first.
        SSSharedAppContext.initialize(RuntimeEnvironment.getApplication());
        File f = SSFileHelper.getPrivateLocalFile("patch/sub/hello.txt");
        assertTrue(f.getPath().startsWith(RuntimeEnvironment.getApplication().getFilesDir().getPath()));
        assertTrue(SSFileHelper.writeTextToFile(f, "hello, 상어"));
        assertEquals("hello, 상어", SSFileHelper.readTextFromFile(f));
        assertTrue(SSFileHelper.writeTextToFile(f, "hello"));
        // The MD5 of the five bytes of "hello". Matching it also shows that the second write
        // replaced the earlier text rather than appending to it.
        assertEquals("5d41402abc4b2a76b9719d911017c592", SSFileHelper.getMD5(f));

        File missing = SSFileHelper.getPrivateLocalFile("nothing/here.txt");
        assertNull(SSFileHelper.readTextFromFile(missing));
        assertNull(SSFileHelper.getMD5(missing));
    }
}
