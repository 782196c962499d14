/*
 * Robolectric tests for how ReaderActivity loads documents. They cover asking for a password until
 * it is right, offering retry or close on failure, and keeping the reading position, bookmarks and
 * recent list across sessions. Loading finishes asynchronously, so the tests poll with
 * Readers.waitUntil for a new dialog, the hasForms field or the stored recents before asserting.
 * reset rebuilds the DocumentStore singleton, so each test starts from its own stored state.
 */
package ir.quarenex.khana;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.reader.DocumentStore;
import app.reader.RecentEntry;

import ir.quarenex.khana.full.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TreeSet;

import testutil.Pdfs;
import testutil.Readers;
import util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class ReaderLoadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    DocumentStore prefs;

    @Before public void reset() {
        DocumentStore.instance = null;
        prefs = DocumentStore.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Waits for a dialog other than previous, showing message res (0: none). */
    static AlertDialog dialog(AlertDialog previous, ReaderActivity r, int res) throws InterruptedException {
        // Waiting for a dialog that is a different object lets a repeated dialog of the same kind
        // be told apart from the one just answered.
        Readers.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // The password prompt has no message, so res 0 expects an empty string.
        assertEquals(res == 0 ? "" : r.getString(res), shadowOf(d).getMessage().toString());
        return d;
    }

    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void answer(AlertDialog d, String password) {
        ((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).setText(password);
        click(d, AlertDialog.BUTTON_POSITIVE);
    }

    @Test public void asksForThePasswordUntilRight() throws Exception {
        // Pdfs.protect encrypts the one-page document with the password pw.
        File pdf = Pdfs.protect(Pdfs.pages("secret"), tmp.newFile("p.pdf"), "pw", false);
        ReaderActivity r = Readers.start(Readers.view(pdf)).get();
        AlertDialog d = dialog(null, r, 0);
        assertEquals(r.getString(R.string.locked_title), shadowOf(d).getTitle().toString());
        answer(d, "nope");
        d = dialog(d, r, R.string.wrong_password);
        // After a wrong password no source is set, and the prompt returns with the wrong_password
        // message.
        assertNull(r.source);
        answer(d, "pw");
        Readers.waitUntil(() -> Boolean.FALSE.equals(r.hasForms)); // PDFBox opened it with the password too
        assertEquals("pw", r.loadedPassword);
        assertEquals(View.GONE, r.progressView.getVisibility());

        // A second reader of the same file asks for the password again, and the negative button
        // closes it.
        ReaderActivity other = Readers.start(Readers.view(pdf)).get();
        click(dialog(d, other, 0), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(other.isFinishing());
    }

    @Test public void failuresOfferRetryAndClose() throws Exception {
        File junk = tmp.newFile("junk.pdf");
        Files.write(junk.toPath(), "not a pdf".getBytes());
        ReaderActivity r = Readers.start(Readers.view(junk)).get();
        AlertDialog d = dialog(null, r, R.string.err_open);
        assertEquals(View.GONE, r.progressView.getVisibility());
        // The positive button retries, and the load fails again with the same message; the
        // negative button then finishes the activity.
        click(d, AlertDialog.BUTTON_POSITIVE);
        click(dialog(d, r, R.string.err_open), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(r.isFinishing());

        // A recent whose file is gone; the same file from another app cannot be opened.
        File gone = new File(tmp.getRoot(), "gone.pdf");
        d = ShadowAlertDialog.getLatestAlertDialog();
        // With the key and persisted extras, the missing file reports err_gone rather than
        // err_open.
        ReaderActivity recent = Readers.start(Readers.view(gone).putExtra("key", "ab").putExtra("persisted", true)).get();
        d = dialog(d, recent, R.string.err_gone);
        dialog(d, Readers.start(Readers.view(gone)).get(), R.string.err_open);
    }

    @Test public void keepsPlaceMarksAndRecents() throws Exception {
        ArrayList<RecentEntry> old = new ArrayList<>();
        // Thirty old entries, each with a cache file, fill the list, so opening one more document
        // pushes out the oldest, e29.
        for (int i = 0; i < 30; i++) {
            RecentEntry e = new RecentEntry();
            e.key = "e" + i;
            e.uri = "file:///gone";
            old.add(e);
            FileUtils.cacheFile(RuntimeEnvironment.getApplication(), e.key).createNewFile();
        }
        old.get(29).uri = "content://other.app/29"; // its lasting grant goes with it
        RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(Uri.parse(old.get(29).uri), 1);
        prefs.saveRecent(old);
        File pdf = Pdfs.save(Pdfs.pages("1", "2", "3", "4", "5", "6"), tmp.newFile("Gamma File.pdf"));
        ActivityController<ReaderActivity> c = Readers.start(Readers.view(pdf));
        ReaderActivity r = c.get();
        Readers.waitUntil(() -> r.hasForms != null);
        assertEquals("Gamma File.pdf", r.getTitle().toString()); // a file uri's own name
        // Not lastingly granted: copied to the cache, and the entry, first of 30, switched to the copy.
        File copy = FileUtils.cacheFile(r, r.key);
        String copyUri = Uri.fromFile(copy).toString();
        // The entry's uri is rewritten only after the copy finishes, so the test polls until it
        // points at the copy's file URI.
        Readers.waitUntil(() -> copyUri.equals(((RecentEntry) prefs.loadRecent().get(0)).uri));
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(copy.toPath()));
        ArrayList<RecentEntry> recents = prefs.loadRecent();
        assertEquals(30, recents.size());
        // The new entry comes first and shifts the rest down, so e28 is now last. e29 was dropped,
        // with its cache file deleted and its grant released, while e0's copy stays.
        assertEquals("e28", recents.get(29).key);
        assertFalse(FileUtils.cacheFile(r, "e29").exists());
        assertTrue(r.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertTrue(FileUtils.cacheFile(r, "e0").exists());

        // Jumping to page index 3 and choosing menu item 1 bookmarks that page. Destroying the
        // activity then stores pos_ as 3:0.0 and marks_ as 3, and it updates the recent entry's
        // page.
        r.pageView.jumpToPage(3);
        r.onOptionsItemSelected(new RoboMenuItem(1));
        c.pause().stop().destroy();
        SharedPreferences stored = (SharedPreferences) prefs.storage;
        assertEquals("3:0.0", stored.getString("pos_" + r.key, null));
        assertEquals("3", stored.getString("marks_" + r.key, null));
        assertEquals(3, ((RecentEntry) prefs.loadRecent().get(0)).page);
        assertEquals("Gamma File.pdf", HomeTest.row(HomeTest.start(), 0).titleView.getText().toString());

        // Reopened from the home screen: the copy, by its key, named by the entry.
        recents = prefs.loadRecent();
        // Renaming the stored entry shows that a reopened reader takes its title from the entry,
        // not from the file.
        recents.get(0).name = "Six.pdf";
        prefs.saveRecent(recents);
        for (boolean resume : new boolean[] {true, false}) {
            // The resume preference decides whether the reader returns to stored page 3 or starts
            // at 0. Bookmarks are loaded either way.
            stored.edit().putBoolean("resume", resume).commit();
            ReaderActivity again = Readers.start(new Intent(r, ReaderActivity.class).setData(Uri.parse(copyUri))
                    .putExtra("key", r.key).putExtra("persisted", true)).get();
            Readers.waitUntil(() -> again.hasForms != null);
            assertEquals("Six.pdf", again.getTitle().toString());
            assertEquals(resume ? 3 : 0, again.pageView.displayedPage());
            assertEquals(new TreeSet<>(java.util.List.of(3)), again.marks);
        }
        // At most 400 MB is copied; a copy past the cap leaves nothing behind.
        File big = new File(tmp.getRoot(), "big.pdf");
        // A cap of 100 is too small for the six-page file, so copyUriToFile throws and no file
        // whose name starts with big is left behind.
        assertThrows(IOException.class, () -> FileUtils.copyUriToFile(r.getContentResolver(), Uri.fromFile(pdf), big, 100));
        assertEquals(0, tmp.getRoot().list((dir, name) -> name.startsWith("big")).length);
    }
}
