/*
 * Exercises SettingsActivity through its container view. Each row there is a ViewGroup whose first
 * child holds the title and summary TextViews; switch rows have a Switch as their second child.
 * choose clicks a row, picks an item in its dialog and idles, then returns settings.get(), because
 * a language or night change brings a new activity instance that the tests compare with the old
 * one. The tests cover language, reading mode and direction, the night theme, and fifteen switch
 * preferences, including turning recents off, which removes cached copies. Each test starts in
 * English with a cleared DocumentStore.
 */
package ir.quarenex.khana;

import static ir.quarenex.khana.HomeTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import app.reader.DocumentStore;

import ir.quarenex.khana.full.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import util.FileUtilities;
import util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Kept so that choose and startAlone can fetch the current instance after the activity is
     * recreated.
     */
    ActivityController<SettingsActivity> settings;

    @Before
    public void english() {
        DocumentStore.instance = null;
        // English by default so the string checks match; the language test switches to Persian
        // itself.
        prefs().edit().putString("lang", "en").commit();
    }

    SettingsActivity start() {
        // setup takes the activity through create, start and resume before it is returned.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        return settings.get();
    }

    /**
     * Matches rows by title text; returns null when no row has that title, as for direction in
     * vertical mode.
     */
    static ViewGroup row(SettingsActivity s, int titleRes) {
        for (int i = 0; i < s.container.getChildCount(); i++) {
            View v = s.container.getChildAt(i);
            // Children that are not ViewGroups are skipped before their text is read.
            if (v instanceof ViewGroup && text(v, 0).equals(s.getString(titleRes))) return (ViewGroup) v;
        }
        return null;
    }

    /** The row's title (0) or summary (1). */
    static String text(View row, int i) {
        // The path is row, then its child 0 (a ViewGroup), then that group's child i as a
        // TextView.
        return ((TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(i)).getText().toString();
    }

    /** Clicks the row and picks item i in its dialog; returns the (possibly recreated) screen. */
    SettingsActivity choose(int titleRes, int i) {
        // The row must exist; a missing title makes row return null and this call throw.
        row(settings.get(), titleRes).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        // Idling lets any recreation the choice causes finish before settings.get() is read.
        HomeTest.idle();
        return settings.get();
    }

    @Test
    public void languageChangesStringsDirectionAndDigits() {
        prefs().edit().putString("lang", "fa").commit();
        // One recent entry, keyed k1, so the home screen has a row to check after the language
        // change.
        HomeTest.recents("k1", "a.pdf", "content://picker/a.pdf");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Menu item 1 on the home screen starts settings; home is paused as it would be when
        // covered.
        shadowOf(home.get()).clickMenuItem(1);
        home.pause();
        // Settings is built from the very intent that the home screen started.
        settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup();
        SettingsActivity before = settings.get();
        // Persian is shown with a Persian title and a right-to-left layout.
        assertEquals("تنظیمات", before.getTitle().toString());
        assertEquals(View.LAYOUT_DIRECTION_RTL, before.getWindow().getDecorView().getLayoutDirection());

        // Item 1 of the language dialog is English; it stores "en" and brings a new activity
        // instance.
        SettingsActivity after = choose(R.string.s_language, 1);
        assertEquals("en", prefs().getString("lang", null));
        assertNotSame(before, after);
        assertEquals("Settings", after.getTitle().toString());
        assertEquals("English", text(row(after, R.string.s_language), 1));
        assertEquals(View.LAYOUT_DIRECTION_LTR, after.getWindow().getDecorView().getLayoutDirection());

        // Resuming the home screen picks up the change too: left-to-right layout and an English
        // subtitle.
        home.resume();
        HomeTest.idle();
        MainActivity main = home.get();
        assertEquals(View.LAYOUT_DIRECTION_LTR, main.getWindow().getDecorView().getLayoutDirection());
        assertEquals("Page 3 of 12", HomeTest.row(main, 0).subtitleView.getText().toString());
    }

    @Test
    public void readingModeShowsDirectionOnlyForHorizontal() {
        SettingsActivity s = start();
        // Vertical scrolling is the default, and the direction row is not shown with it.
        assertEquals("Vertical scrolling", text(row(s, R.string.s_mode), 1));
        assertNull(row(s, R.string.s_direction));
        // Item 1 of the mode dialog turns on horizontal paging, and the direction row appears, set
        // to left to right.
        s = choose(R.string.s_mode, 1);
        assertTrue(prefs().getBoolean("horizontal", false));
        assertEquals("Horizontal paging", text(row(s, R.string.s_mode), 1));
        assertEquals("Left to right", text(row(s, R.string.s_direction), 1));
        s = choose(R.string.s_direction, 1);
        assertTrue(prefs().getBoolean("rtl", false));
        assertEquals("Right to left", text(row(s, R.string.s_direction), 1));
        // Going back to vertical hides the direction row again.
        s = choose(R.string.s_mode, 0);
        assertFalse(prefs().getBoolean("horizontal", true));
        assertNull(row(s, R.string.s_direction));
    }

    static boolean lightTheme(SettingsActivity s) {
        TypedValue value = new TypedValue();
        // With resolveRefs true the attribute is resolved fully; a nonzero data value means a
        // light theme.
        s.getTheme().resolveAttribute(android.R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    /** Settings as the first screen of a new process, as Android restores it: it draws its bar. */
    SettingsActivity startAlone() {
        // Static flags in FileUtils and FileUtilities are reset so the activity meets them as a
        // first start would.
        FileUtils.started = false;
        FileUtilities.iconBitmap = null;
        View window = start().getWindow().getDecorView();
        // Drawing the decor view into a bitmap the size of the window runs the bar's drawing code.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        return settings.get();
    }

    @Test
    public void nightModeSwitchesTheTheme() {
        SettingsActivity before = startAlone();
        assertEquals("Off", text(row(before, R.string.s_night), 1));
        assertTrue(lightTheme(before));
        // Item 1 is On: it stores "on" and gives a new instance with a dark theme.
        SettingsActivity night = choose(R.string.s_night, 1);
        assertEquals("on", prefs().getString("night", null));
        assertNotSame(before, night);
        assertFalse(lightTheme(night));
        assertEquals("On", text(row(night, R.string.s_night), 1));
        // Item 2, Follow system, gives a light theme here.
        SettingsActivity system = choose(R.string.s_night, 2);
        assertTrue(lightTheme(system));
        assertEquals("Follow system", text(row(system, R.string.s_night), 1));
        // A stored "on" read at a fresh start gives a dark theme without going through the dialog.
        prefs().edit().putString("night", "on").commit();
        assertFalse(lightTheme(startAlone()));
    }

    @Test
    public void switchesStoreFlagsAndRecentsOffSweepsCopies() throws Exception {
        HomeTest.recents("k1", "a.pdf", "content://picker/a.pdf");
        // The cache copy for key k1 exists so that turning recents off can be seen removing it.
        File copy = FileUtils.cacheFile(RuntimeEnvironment.getApplication(), "k1");
        assertTrue(copy.createNewFile());
        // Listed in the order the switch rows appear, top to bottom; n indexes into this array.
        String[] keys = {"dark_pages", "resume", "keep_on", "page_number", "handle", "auto_hide",
                "recents", "go_to", "bookmarks", "share", "edit", "highlight", "pen", "text", "forms"};
        SettingsActivity s = start();
        int n = 0;
        for (int i = 0; i < s.container.getChildCount(); i++) {
            View v = s.container.getChildAt(i);
            // Rows without a Switch as their second child are not switch rows.
            if (!(v instanceof ViewGroup) || !(((ViewGroup) v).getChildAt(1) instanceof Switch)) continue;
            Switch toggle = (Switch) ((ViewGroup) v).getChildAt(1);
            String key = keys[n++];
            // Only dark_pages starts off; every other switch starts on.
            boolean on = !key.equals("dark_pages");
            assertEquals(key, on, toggle.isChecked());
            v.performClick();
            assertEquals(key, !on, toggle.isChecked());
            // The default passed is the starting state, so a click that stored nothing would fail
            // this check.
            assertEquals(key, !on, prefs().getBoolean(key, on));
        }
        // Exactly fifteen switch rows were visited.
        assertEquals(15, n);
        // Turning recents off removed the cached copy.
        assertFalse(copy.exists());
        MainActivity main = HomeTest.start();
        // The home screen then shows the recents_off text in place of the list.
        assertEquals(main.getString(R.string.recents_off), main.emptyText.getText().toString());
    }
}
