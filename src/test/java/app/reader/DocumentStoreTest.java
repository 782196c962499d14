/*
 * Runs DocumentStore against Robolectric's shared preferences. The tests cover the recent list
 * round trip, removal by key, recovery from malformed stored JSON, flag defaults and the three
 * night settings. Raw values are written straight into the store's preferences to control what it
 * reads back.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import ir.quarenex.khana.ReaderActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentStoreTest {

    DocumentStore store;

    @Before
    public void fresh() {
        // getInstance would otherwise return the store left by an earlier test, so the static
        // field is cleared to force a new one.
        DocumentStore.instance = null;
        store = DocumentStore.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The store's storage is cast to SharedPreferences so tests can write raw values under the
     * keys the store reads.
     */
    SharedPreferences prefs() {
        return (SharedPreferences) store.storage;
    }

    /**
     * Sets every field to a distinct value so the round trip can check that each one survives
     * saving and loading.
     */
    static RecentEntry entry(String key, int page) {
        RecentEntry e = new RecentEntry();
        e.key = key;
        e.name = key + ".pdf";
        e.uri = "content://docs/" + key;
        e.page = page;
        e.count = 9;
        e.time = 1234567890123L;
        return e;
    }

    @Test
    public void recentListRoundTripAndRemoveEveryEntryWithKey() {
        ArrayList<RecentEntry> list = new ArrayList<>();
        list.add(entry("a", 1));
        list.add(entry("b", 2));
        // A second entry with key a means removeRecent must drop both a entries, leaving only b.
        list.add(entry("a", 3));
        store.saveRecent(list);
        ArrayList loaded = store.loadRecent();
        assertEquals(3, loaded.size());
        RecentEntry b = (RecentEntry) loaded.get(1);
        assertEquals("b", b.key);
        assertEquals("b.pdf", b.name);
        assertEquals("content://docs/b", b.uri);
        assertEquals(2, b.page);
        assertEquals(9, b.count);
        assertEquals(1234567890123L, b.time);
        store.removeRecent("a");
        loaded = store.loadRecent();
        assertEquals(1, loaded.size());
        assertEquals("b", ((RecentEntry) loaded.get(0)).key);
    }

    @Test
    public void malformedRecentListKeepsWhatWasRead() {
        // The second element has no key, so loading keeps a, drops that element and does not reach
        // c. a has no name or count, so they come back as document.pdf and 0.
        prefs().edit().putString("recent_list",
                "[{\"key\":\"a\",\"uri\":\"u\"},{\"name\":\"no key\"},{\"key\":\"c\",\"uri\":\"u\"}]").commit();
        ArrayList loaded = store.loadRecent();
        assertEquals(1, loaded.size());
        RecentEntry a = (RecentEntry) loaded.get(0);
        assertEquals("document.pdf", a.name);
        assertEquals(0, a.count);
        // Truncated JSON gives an empty list instead of an exception.
        prefs().edit().putString("recent_list", "[{\"key\":").commit();
        assertTrue(store.loadRecent().isEmpty());
    }

    @Test
    public void flagsDefaultOffOnlyForHorizontalRtlAndDarkPages() {
        for (String key : new String[] {"horizontal", "rtl", "dark_pages"})
            assertFalse(key, store.getFlag(key));
        for (String key : new String[] {"recents", "edit", "keep_on", "forms"})
            assertTrue(key, store.getFlag(key));
        // Stored values override the defaults in both directions, turning recents off and rtl on.
        prefs().edit().putBoolean("recents", false).putBoolean("rtl", true).commit();
        assertFalse(store.getFlag("recents"));
        assertTrue(store.getFlag("rtl"));
    }

    /**
     * Stores the setting, then asks isNightMode through a newly built ReaderActivity so the
     * current qualifiers are the ones read.
     */
    boolean night(String value) {
        prefs().edit().putString("night", value).commit();
        return store.isNightMode(Robolectric.buildActivity(ReaderActivity.class).get());
    }

    @Test
    public void nightModeOffOnAndSystem() {
        // The system setting follows the +night or +notnight qualifier, while on and off ignore
        // it.
        RuntimeEnvironment.setQualifiers("+night");
        assertFalse(night("off"));
        assertTrue(night("on"));
        assertTrue(night("system"));
        RuntimeEnvironment.setQualifiers("+notnight");
        assertFalse(night("system"));
        assertTrue(night("on"));
    }
}
