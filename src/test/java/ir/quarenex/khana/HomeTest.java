/*
 * Robolectric tests for MainActivity, the home screen. They cover its spanned title, the open-PDF
 * button, the recent-documents list with its two removal paths, and the options menu. The helpers
 * seed recent entries through the DocumentStore singleton before the activity starts, read row
 * ViewHolders from the adapter, and find the button by its place in the layout. reset clears the
 * singleton so each test reads freshly seeded storage. ReaderLoadTest also reuses start and row to
 * check the home list after reading.
 */
package ir.quarenex.khana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.quarenex.khana.full.R;

import app.reader.DimmedSpan;
import app.reader.DocumentStore;
import app.reader.RecentEntry;
import app.reader.ViewHolder;
import app.reader.WebLinkSpan;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("khana", 0);
    }

    /** Stores recent entries, each given as key, name, uri (page 2 of 12). */
    static void recents(String... fields) {
        ArrayList<RecentEntry> list = new ArrayList<>();
        for (int i = 0; i < fields.length; i += 3) {
            RecentEntry e = new RecentEntry();
            e.key = fields[i];
            e.name = fields[i + 1];
            e.uri = fields[i + 2];
            // The page is stored zero-based, so 2 appears as the third page in the row subtitle.
            e.page = 2;
            e.count = 12;
            list.add(e);
        }
        // The entries are saved before start(), so the activity finds them when it is created.
        DocumentStore.getInstance(RuntimeEnvironment.getApplication()).saveRecent(list);
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ViewHolder row(MainActivity main, int i) {
        // getView with a null convert view builds a fresh row, and the ViewHolder is read back
        // from its tag.
        return (ViewHolder) main.adapter.getView(i, null, main.listView).getTag();
    }

    static View button(MainActivity main) {
        // This depends on the layout: the button is the first child of the activity's root view
        // inside android.R.id.content.
        return ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    static void idle() {
        // Runs the queued main-looper tasks, such as work posted from a dialog button.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void reset() {
        // Dropping the singleton makes the next getInstance build a new store over the current
        // storage.
        DocumentStore.instance = null;
    }

    @Test
    public void startShowsTitleButtonAndEmptyList() {
        MainActivity main = start();
        Spanned title = (Spanned) main.getTitle();
        assertEquals("خوانا v1.0", title.toString());
        // The version suffix starts right after the name and its space, and it carries both a
        // dimming span and a relative size below 1.
        DimmedSpan dim = title.getSpans(0, title.length(), DimmedSpan.class)[0];
        assertEquals("خوانا ".length(), title.getSpanStart(dim));
        RelativeSizeSpan small = title.getSpans(0, title.length(), RelativeSizeSpan.class)[0];
        assertEquals("خوانا ".length(), title.getSpanStart(small));
        assertTrue(small.getSizeChange() < 1);
        View button = button(main);
        assertEquals("باز کردن PDF", button.getContentDescription().toString());
        // With no recents, the empty text is shown and the list is hidden.
        assertEquals(View.VISIBLE, main.emptyText.getVisibility());
        assertEquals(View.GONE, main.listView.getVisibility());
        assertEquals(main.getString(R.string.no_recent), main.emptyText.getText().toString());
    }

    @Test
    public void openPdfPicksAndOpensTheDocument() {
        MainActivity main = start();
        View button = button(main);
        button.performClick();
        ShadowActivity shadow = shadowOf(main);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // Request code 1 marks the picker result that the activity handles.
        assertEquals(1, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("application/pdf", request.intent.getType());
        assertTrue(request.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri picked = Uri.parse("content://picker/doc.pdf");
        // Sending back RESULT_OK makes the activity start ReaderActivity with the picked URI and
        // persisted set to true.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent reader = shadow.getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(picked, reader.getData());
        assertTrue(reader.getBooleanExtra("persisted", false));

        // checkActivities(true) makes startActivity fail when no activity resolves the intent, so
        // the second click must show the pick_failed toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        button.performClick();
        assertEquals(main.getString(R.string.pick_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recentRowShowsPageAndReopens() {
        recents("k1", "a.pdf", "content://picker/a.pdf");
        MainActivity main = start();
        assertEquals(View.VISIBLE, main.listView.getVisibility());
        assertEquals(View.VISIBLE, main.recentLabel.getVisibility());
        ViewHolder h = row(main, 0);
        assertEquals("a.pdf", h.titleView.getText().toString());
        // Stored page 2 of 12 is shown as page ۳ of ۱۲, in Persian digits.
        assertEquals("صفحهٔ ۳ از ۱۲", h.subtitleView.getText().toString());
        // Clicking a row reopens its URI, passing the entry's key and persisted true.
        main.listView.performItemClick(null, 0, 0);
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(Uri.parse("content://picker/a.pdf"), reader.getData());
        assertEquals("k1", reader.getStringExtra("key"));
        assertTrue(reader.getBooleanExtra("persisted", false));
    }

    @Test
    public void removeRecentByButtonAndByLongPress() throws Exception {
        Uri a = Uri.parse("content://picker/a.pdf");
        recents("k1", "a.pdf", a.toString(), "k2", "b.pdf", "content://picker/b.pdf");
        // A persisted read grant and a cache copy for k1 let the test confirm that removing the
        // entry releases both.
        RuntimeEnvironment.getApplication().getContentResolver()
                .takePersistableUriPermission(a, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File copy = FileUtils.cacheFile(RuntimeEnvironment.getApplication(), "k1");
        assertTrue(copy.createNewFile());
        MainActivity main = start();

        // Removing row 0 drops k1 from both the in-memory list and the stored recents, deletes its
        // cached copy and releases its grant.
        row(main, 0).removeButton.performClick();
        assertEquals(main.getString(R.string.removed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, main.recents.size());
        assertEquals("k2", ((RecentEntry) main.store.loadRecent().get(0)).key);
        assertFalse(copy.exists());
        assertTrue(main.getContentResolver().getPersistedUriPermissions().isEmpty());

        // A long press asks for confirmation in a dialog titled with the file name. Confirming it
        // and idling removes the last entry and brings back the empty text.
        main.listView.getOnItemLongClickListener().onItemLongClick(main.listView, null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("b.pdf", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.store.loadRecent().isEmpty());
        assertEquals(View.VISIBLE, main.emptyText.getVisibility());
    }

    @Test
    public void menuOpensSettingsAndAbout() {
        MainActivity main = start();
        // Menu item 1 opens SettingsActivity. Item 2 shows an about dialog whose text starts with
        // the version and holds one WebLinkSpan.
        shadowOf(main).clickMenuItem(1);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        shadowOf(main).clickMenuItem(2);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("خوانا", shadowOf(about).getTitle().toString());
        Spanned text = (Spanned) ((TextView) shadowOf(about).getView()).getText();
        assertTrue(text.toString().startsWith("v1.0"));
        assertEquals(1, text.getSpans(0, text.length(), WebLinkSpan.class).length);
    }
}
