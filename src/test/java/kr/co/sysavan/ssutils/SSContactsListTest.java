/*
 * Tests SSContactsList against fake contacts providers that Robolectric registers under the
 * ContactsContract authority. Contacts answers three kinds of query, chosen by URI path: phone
 * rows, email rows, and otherwise the contact list itself. Phone and email rows are returned for
 * the contact id given as the first selection argument. MoreContacts adds a nameless contact and
 * Bob, neither of whom has a phone. reload starts loadListAsync and pumps the main Looper until
 * the listener reports. The tests check the name order, that a later load leaves an earlier list
 * untouched, which contacts count as Korean mobiles, digit-only phone numbers and
 * isKoreanMobilePhoneNumber.
 */
package kr.co.sysavan.ssutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SSContactsListTest {

    /** The device's contacts: two people, one with a Korean mobile number */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String path = uri.getPath();
            if (path.startsWith("/data/phones")) {
                MatrixCursor c = new MatrixCursor(new String[]{"data1"});
                c.addRow(new Object[]{"1".equals(args[0]) ? "010-1234-5678" : "+1 650 555 0100"});
                return c;
            }
            if (path.startsWith("/data/emails")) {
                MatrixCursor c = new MatrixCursor(new String[]{"data1"});
                c.addRow(new Object[]{"person" + args[0] + "@example.com"});
                return c;
            }
            // Columns are named as in ContactsContract.Contacts. Both contacts report having a
            // phone, so their phone queries are expected to be made.
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number"});
            c.addRow(new Object[]{"1", "홍길동", "1"});
            c.addRow(new Object[]{"2", "Alice", "1"});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The same two people, one with no display name and Bob */
    public static class MoreContacts extends Contacts {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            Cursor c = super.query(uri, projection, selection, args, sortOrder);
            // Rows are appended only to the contact-list query. The phone and email cursors stay
            // exactly as Contacts builds them.
            if (!uri.getPath().startsWith("/data/")) {
                ((MatrixCursor) c).addRow(new Object[]{"3", null, "0"});
                ((MatrixCursor) c).addRow(new Object[]{"4", "Bob", "0"});
            }
            return c;
        }
    }

    /** Loads the contacts again and returns the list sorted by name and the Korean mobile list */
    private static List<ArrayList<SSContactsList.ContactItem>> reload() throws Exception {
        // The listener fills this with the name-sorted list and then the Korean-mobile list. While
        // it is empty, no answer has arrived yet.
        final List<ArrayList<SSContactsList.ContactItem>> result = new ArrayList<>();
        SSContactsList.inst().loadListAsync(new SSContactsList.ListLoadListener() {
            @Override
            public void onLoadComplete(Hashtable<String, SSContactsList.ContactItem> dict,
                                       ArrayList<SSContactsList.ContactItem> byName,
                                       ArrayList<SSContactsList.ContactItem> koreanMobile) {
                result.add(byName);
                result.add(koreanMobile);
            }

            @Override
            public void onError(String reason) {
                throw new AssertionError(reason);
            }
        }, true);
        // Up to 250 rounds of 20 ms (about 5 seconds), idling the main Looper each round so a
        // callback posted there can run. On timeout the list comes back empty, and the callers'
        // get(0) then throws.
        for (int i = 0; i < 250 && result.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    private static String names(List<SSContactsList.ContactItem> items) {
        List<String> names = new ArrayList<>();
        for (SSContactsList.ContactItem item : items) {
            names.add(item.name);
        }
        // Produces strings like [홍길동, null, Alice], with null standing for a contact who has no
        // display name.
        return names.toString();
    }

    @Test
    public void sortsNamelessContactsFirstAndARefreshLeavesTheEarlierListAlone() throws Exception {
        SSUtils.setApp(RuntimeEnvironment.getApplication());
        // Routes the content resolver's contacts authority to this provider for the test.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new MoreContacts());
        ArrayList<SSContactsList.ContactItem> first = reload().get(0);
        // Bob has no phone yet is still listed, so the by-name list is expected to include
        // contacts whether or not they have a phone.
        assertEquals("[홍길동, null, Alice, Bob]", names(first));

        // A second load must give the same order. Checking first again shows that the reload did
        // not modify the list handed out earlier.
        assertEquals("[홍길동, null, Alice, Bob]", names(reload().get(0)));
        assertEquals("[홍길동, null, Alice, Bob]", names(first));
    }

    @Test
    public void loadsTheDeviceContacts() throws Exception {
        SSUtils.setApp(RuntimeEnvironment.getApplication());
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        List<ArrayList<SSContactsList.ContactItem>> result = reload();
        // Both contacts appear in the by-name list, but only 홍길동, whose number starts with 010, is
        // expected in the Korean-mobile list.
        assertEquals(2, result.get(0).size());
        assertEquals(1, result.get(1).size());
        SSContactsList.ContactItem hong = result.get(1).get(0);
        assertEquals("홍길동", hong.name);
        // The dashes in 010-1234-5678 are expected to be stripped.
        assertEquals("01012345678", hong.phoneNumber);
        // Comes from the /data/emails query answered for contact id 1.
        assertEquals("person1@example.com", hong.email);

        ArrayList<SSContactsList.ContactItem> korean = SSContactsList.inst().makeKoreanStyleList(result.get(0));
        assertEquals("홍길동", korean.get(0).name);
        assertEquals("Alice", korean.get(1).name);
        // MakeListTask is an inner class, so it has to be created through an SSContactsList
        // instance.
        SSContactsList.MakeListTask task = SSContactsList.inst().new MakeListTask();
        // 821012345678 is the 010 number with country code 82 in place of its leading 0.
        // 16505550100 is the provider's US number written as digits only.
        assertTrue(task.isKoreanMobilePhoneNumber("821012345678"));
        assertFalse(task.isKoreanMobilePhoneNumber("16505550100"));
    }
}
