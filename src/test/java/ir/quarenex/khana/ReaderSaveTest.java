/*
 * Drives the reader's save-as flow under Robolectric. saveAs opens a PDF and makes an edit that
 * leads to the save dialog; save confirms it, answers the create-document request with a chosen
 * Uri and waits for the result toast. The tests check the suggested title and the ink annotation
 * in the written copy, the dark-pages checkbox, a document whose permissions forbid edits, and a
 * failed write to a content provider. Target's static file is shared state that a test sets before
 * it registers the provider.
 */
package ir.quarenex.khana;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.CheckBox;

import app.reader.DocumentStore;
import ir.quarenex.khana.full.R;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;

import testutil.Pdfs;
import testutil.Readers;

@RunWith(RobolectricTestRunner.class)
public class ReaderSaveTest {
    /**
     * Each test gets its own files from this folder, which are deleted after the test; plain() and
     * every out.pdf come from here.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * saveAs sets this and save reads it, so a test calls save only after saveAs.
     */
    ReaderActivity r;

    @Before public void reset() {
        // Clears the shared DocumentStore singleton field so each test starts without the instance
        // an earlier test left behind.
        DocumentStore.instance = null;
    }

    /** The document picker's side: a provider that writes the chosen file and deletes it on request. */
    public static class Target extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; a test sets the file
         * before setupContentProvider and before saving.
         */
        static File file;
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns the mode string into open flags, so whatever the app writes to the
            // Uri goes straight into file.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // Only the delete-document call has an effect; it removes file so a test can tell
            // whether the app asked for the partial output to be removed.
            if ("android:deleteDocument".equals(method)) file.delete();
            return null;
        }
        /**
         * These abstract members must exist on any ContentProvider; here they return nothing.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Opens file with dark pages (or not), draws a pen stroke and asks to save as. */
    void saveAs(File file, boolean dark) throws Exception {
        ((SharedPreferences) DocumentStore.getInstance(RuntimeEnvironment.getApplication()).storage).edit()
                .putString("night", dark ? "on" : "off").putBoolean("dark_pages", true).commit();
        // The preferences written above are in place before the reader opens, so it starts in the
        // chosen night mode.
        r = Readers.open(file);
        Readers.menu(r, 6);
        // Picks the tool at index 1 of the toolbar row, which the following drag then uses.
        r.toolbar.toolRow.getChildAt(1).performClick();
        // Uses ReaderEditTest's helper to drag between the points (0.1, 0.1) and (0.5, 0.5).
        ReaderEditTest.drag(r, 0.1f, 0.1f, 0.5f, 0.5f);
        Readers.menu(r, 8);
    }

    /** Answers the save dialog with OK and the create-document screen with target. */
    ShadowActivity.IntentForResult save(Uri target) throws Exception {
        // Clears earlier toasts so the wait below only ends on a toast shown by this save.
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click, so the create-document request has been started
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(r).getNextStartedActivityForResult();
        // Delivers RESULT_OK with the target Uri as data, as the document picker would.
        shadowOf(r).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(target));
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // The newest dialog is now the progress dialog, titled with the saving string.
        assertEquals(r.getString(R.string.saving), shadowOf(progress).getTitle());
        // Saving finishes later than the call that starts it; the toast marks its end, and only
        // then can the outcome be checked.
        Readers.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The progress dialog is already closed by the time the toast appears.
        assertFalse(progress.isShowing());
        return asked;
    }

    File plain() throws Exception {
        // The file name "plain" becomes the base of the suggested title in the first test.
        return Pdfs.save(Pdfs.pages("one"), tmp.newFile("plain.pdf"));
    }

    @Test public void savesAndOpensTheCopy() throws Exception {
        saveAs(plain(), false);
        // With night mode off the save dialog has no custom view, so it offers no checkbox.
        assertNull(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView());
        File out = tmp.newFile("out.pdf");
        ShadowActivity.IntentForResult asked = save(Uri.fromFile(out));
        // The request goes out with code 21 as an ACTION_CREATE_DOCUMENT intent.
        assertEquals(21, asked.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        // The suggested title is the source name plus edited_suffix plus ".pdf", for example
        // "plain" + suffix + ".pdf".
        assertEquals("plain" + r.getString(R.string.edited_suffix) + ".pdf", asked.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(r.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        // After a successful save the reader opens the written Uri and finishes itself.
        Intent next = shadowOf(r).getNextStartedActivity();
        assertEquals(Uri.fromFile(out), next.getData());
        assertTrue(r.isFinishing());
        // Reloads the copy from disk; the first annotation on page 0 must be of subtype Ink.
        try (PDDocument saved = PDDocument.load(out)) {
            assertEquals("Ink", saved.getPage(0).getAnnotations().get(0).getSubtype());
        }
    }

    @Test public void darkPagesOfferTheCheckbox() throws Exception {
        // Night on with dark_pages gives the save dialog a view whose first child is a CheckBox.
        saveAs(plain(), true);
        ((CheckBox) ((android.view.ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView())
                .getChildAt(0)).setChecked(true);
        save(Uri.fromFile(tmp.newFile("out.pdf")));
        // Ticking the box leaves darkPages set after saving.
        assertTrue(r.darkPages);
    }

    @Test public void lockedDocumentSaysSo() throws Exception {
        // lockEdits true forbids modifying content, annotations and forms, so the save reports
        // locked_edit and the reader stays open.
        saveAs(Pdfs.protect(Pdfs.pages("one"), tmp.newFile(), "", true), false);
        save(Uri.fromFile(tmp.newFile("out.pdf")));
        assertEquals(r.getString(R.string.locked_edit), ShadowToast.getTextOfLatestToast());
        assertFalse(r.isFinishing());
    }

    @Test public void failureDeletesThePartialFile() throws Exception {
        File in = plain();
        saveAs(in, false);
        // The source file is removed after opening and before saving; the test expects that save
        // to fail.
        in.delete();
        Target.file = tmp.newFile("out.pdf");
        Robolectric.setupContentProvider(Target.class, "target");
        save(Uri.parse("content://target/document/out.pdf"));
        assertEquals(r.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        // out.pdf existed before the save because newFile created it, so its absence shows the
        // delete call reached the provider.
        assertFalse(Target.file.exists());
    }
}
