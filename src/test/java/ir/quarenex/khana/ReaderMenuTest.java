/*
 * Robolectric tests for ReaderActivity's options menu on a four-page document. They cover go to
 * page, by dialog or by tapping the page pill, bookmarks, search, share, and the hiding of items
 * whose feature flags are off. open turns off the given flags in the store's preferences before
 * opening the document, so the menu reflects them. Answers are typed into the first child of the
 * dialog's FrameLayout view and confirmed, and the main looper is idled so that page changes apply
 * before the assertions.
 */
package ir.quarenex.khana;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.reader.DocumentStore;
import ir.quarenex.khana.full.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import testutil.Pdfs;
import testutil.Readers;

@RunWith(RobolectricTestRunner.class)
public class ReaderMenuTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    ReaderActivity r;

    @Before public void reset() {
        DocumentStore.instance = null;
    }

    void open(String... flagsOff) throws Exception {
        SharedPreferences.Editor e = (SharedPreferences.Editor) ((SharedPreferences) DocumentStore
                .getInstance(RuntimeEnvironment.getApplication()).storage).edit();
        for (String f : flagsOff) e.putBoolean(f, false);
        e.commit();
        r = Readers.open(Pdfs.save(Pdfs.pages("alpha one", "beta two", "beta three", "gamma"), tmp.newFile("a.pdf")));
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types text into the latest dialog's field and presses OK. */
    static EditText field() {
        return (EditText) ((FrameLayout) shadowOf(dialog()).getView()).getChildAt(0);
    }

    static void answer(String text) {
        AlertDialog d = dialog();
        field().setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    int page() {
        return r.pageView.displayedPage();
    }

    @Test public void goToPageFromMenuAndPill() throws Exception {
        open();
        Readers.menu(r, 3);
        // Pages are entered 1-based, so answering 3 shows page index 2.
        answer("3");
        assertEquals(2, page());
        // An empty answer, zero, a page past the last one and non-numeric text all leave the page
        // unchanged.
        for (String bad : new String[] {"", "0", "5", "x"}) {
            Readers.menu(r, 3);
            answer(bad);
            assertEquals(bad, 2, page());
        }
        // The pill is where the page is drawn; a tap on it asks for a page too.
        ShadowAlertDialog.reset();
        // Drawing once computes pillRect, the bounds of the page indicator, which the tap then
        // hits.
        r.pageView.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        tap(r.pageView.pillRect.centerX(), r.pageView.pillRect.centerY());
        // An Extended Arabic-Indic digit one is accepted as page 1, which is index 0.
        answer("\u06f1");
        assertEquals(0, page());
    }

    void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        r.pageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, and 400 ms of looper time then lets the tap's
        // delayed handling run.
        r.pageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test public void flagsOffHideTheirItems() throws Exception {
        // With go_to, bookmarks, share and edit turned off, only search (item 4) stays in the
        // menu.
        open("go_to", "bookmarks", "share", "edit");
        RoboMenu m = new RoboMenu(r);
        r.onCreateOptionsMenu(m);
        assertEquals(1, m.size());
        assertEquals(4, m.getItem(0).getItemId());
        // Without go to, the pill only shows and hides the bar.
        r.pageView.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        tap(r.pageView.pillRect.centerX(), r.pageView.pillRect.centerY());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(r.getActionBar().isShowing());
    }

    @Test public void bookmarks() throws Exception {
        open();
        Readers.menu(r, 2);
        assertEquals(r.getString(R.string.no_bookmarks), ShadowToast.getTextOfLatestToast());
        Readers.menu(r, 1);
        // Menu item 1 toggles a bookmark on the current page. Its check state follows the
        // displayed page, so it clears after moving to page index 3.
        assertTrue(r.bookmarkItem.isChecked());
        r.pageView.jumpToPage(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(r.bookmarkItem.isChecked());
        // Three toggles on page 3 leave it bookmarked: on, off, then on again.
        Readers.menu(r, 1);
        Readers.menu(r, 1);
        Readers.menu(r, 1);
        assertTrue(r.bookmarkItem.isChecked());
        r.pageView.jumpToPage(1);
        Readers.menu(r, 2);
        // The list holds pages 0 and 3, and choosing the second one jumps to 3.
        assertEquals(2, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(3, page());
    }

    void search(String words, boolean ime) throws Exception {
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        Readers.menu(r, 4);
        if (!ime) answer(words);
        else {
            AlertDialog d = dialog();
            field().setText(words);
            field().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            assertFalse(d.isShowing());
        }
        // Search runs with the progress view showing, so waiting until it hides means the results
        // are in.
        Readers.waitUntil(() -> r.progressView.getVisibility() != android.view.View.VISIBLE);
    }

    @Test public void search() throws Exception {
        open();
        // The uppercase GAMMA finds the fourth page, whose text is gamma, so matching ignores
        // case.
        search("GAMMA", true);
        assertEquals(3, page());
        search("beta", false);
        // beta matches two pages, which are offered as a list; the second item is page index 2.
        assertEquals(2, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(2, page());
        // beta one matches no page, so a no_results toast appears and the page stays where it was.
        search("beta one", false);
        assertEquals(r.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());
        assertEquals(2, page());
    }

    @Test public void shareSendsTheCachedCopy() throws Exception {
        // Recents are off, so the document has no cached copy until share creates one.
        open("recents");
        File copy = new File(new File(r.getCacheDir(), "pdf"), r.key + ".pdf");
        assertFalse(copy.exists());
        Readers.menu(r, 5);
        Readers.waitUntil(() -> shadowOf(r).peekNextStartedActivity() != null);
        // Share starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent.
        Intent send = shadowOf(r).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(Files.readAllBytes(new File(r.uri.getPath()).toPath()), Files.readAllBytes(copy.toPath()));
        // The shared stream URI resolves through a provider that reports the file name in column 0
        // and the copy's size in column 1.
        try (Cursor c = r.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(r.fileName, c.getString(0));
            assertEquals(copy.length(), c.getLong(1));
        }
    }
}
