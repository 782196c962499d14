/*
 * Builds the reader screen in code: a PdfView filling a FrameLayout under an overlay action bar,
 * with a centred ProgressBar while the document loads. onCreate reads the intent (uri, key,
 * persisted) and posts DocumentOpener on the loader thread; ReaderTask kind 0 then hands the
 * opened PdfPageSource to the view. The menu holds bookmarks, go to page, search, share, edit
 * (the AnnotationToolbar at the bottom), undo and save as, each behind its settings flag.
 */
package ir.quarenex.khana;

import util.FileUtils;

import app.reader.AnnotationCallback;
import app.reader.AnnotationManager;
import app.reader.AnnotationToolbar;
import app.reader.BaseActivity;
import app.reader.DialogActionListener;
import app.reader.DialogClickListener;
import app.reader.DocumentOpener;
import app.reader.DocumentStore;
import app.reader.DocumentWriteException;
import app.reader.FinishOnCancelListener;
import app.reader.LoadTask;
import app.reader.PageListener;
import app.reader.PageRef;
import app.reader.PdfLoader;
import app.reader.PdfPageSource;
import app.reader.PdfView;
import app.reader.RecentEntry;
import app.reader.SaveAsClickListener;
import app.reader.SaveDocumentTask;
import app.reader.SaveTextClickListener;
import app.reader.SearchSubmitListener;
import app.reader.StyleBarRefresher;
import app.reader.TextAnnotation;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import ir.quarenex.khana.full.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Reader screen: shows one PDF, with bookmarks, search, sharing and annotation editing.
 */
public final class ReaderActivity extends BaseActivity implements PageListener, AnnotationCallback {

    /**
     * Shared settings store; its storage is cast to SharedPreferences where onPause writes
     * position and marks directly.
     */
    public DocumentStore prefs;
    /**
     * Must be non-null: onCreate hashes and queries it without checking.
     */
    public Uri uri;
    /** Extra "key", else the SHA-1 of the uri: names the cached copy and the stored position. */
    public String key;
    /**
     * Display name used in the share uri, resolved in onCreate from the provider query, then the
     * recents entry, then a file path, else "document.pdf".
     */
    public String fileName;
    /** Extra "persisted": the uri lasts, so it is recorded as is. */
    public boolean external;
    /** The cached copy loadDocument made when the uri gave no seekable descriptor. */
    public File tempFile;
    /** The password that opened the document, or null. */
    public String loadedPassword;
    /**
     * Null until the document opens; onPause, onDestroy and onCreateOptionsMenu all check for that
     * before using it.
     */
    public PdfPageSource source;
    public PdfView pageView;
    /**
     * The edit and save-as menu items are added only while this is non-null.
     */
    public AnnotationManager annotationManager;
    /** Non-null while editing. */
    public AnnotationToolbar toolbar;
    public ProgressBar progressView;
    /**
     * A bare placeholder view, kept GONE; openWithPassword hides it again before reloading.
     */
    public View passwordPanel;
    /** Runs on the "loader" thread. */
    public Handler handler;
    /** Bookmarked page indices (0-based). */
    public TreeSet<Integer> marks = new TreeSet<>();
    /** Null until the form parse has run. */
    public Boolean hasForms;
    /** While editing, the action bar stays shown. */
    public boolean chromeLocked;
    /**
     * Reset to null on each menu build, so onPrepareOptionsMenu skips bookmark state when
     * bookmarks are off or nothing is open.
     */
    public MenuItem bookmarkItem;
    public boolean pageBookmarked;
    /**
     * Set to true in onActivityResult when a save-as write is started.
     */
    public boolean saving;
    /** The save dialog's checkbox: the copy keeps the dark page look. */
    public boolean darkPages;

    // ── loading ─────────────────────────────────────────────────────

    /** Runs on the loader thread. */
    public PdfPageSource loadDocument(String pw) throws DocumentWriteException, IOException {
        // Stays null when the cached copy has to be opened instead of the uri.
        ParcelFileDescriptor pfd = null;
        // Once a copy exists, later loads such as retries and password attempts open the copy
        // rather than the uri again.
        if (tempFile == null) {
            pfd = getContentResolver().openFileDescriptor(uri, "r");
            // openFileDescriptor may return null, which is treated the same as a missing file.
            if (pfd == null) throw new FileNotFoundException();
            // A pipe has no size and can't be seeked, so PdfRenderer needs a file copy.
            if (pfd.getStatSize() < 0) {
                pfd.close();
                pfd = null;
                // The copy is named by key, so share() later finds this same file through
                // cacheFile(this, key) and skips copying.
                File copy = FileUtils.cacheFile(this, key);
                FileUtils.copyUriToFile(getContentResolver(), uri, copy, 419430400L);
                // Set only after the copy succeeds, so a failed copy leaves tempFile null and the
                // next attempt tries the uri again.
                tempFile = copy;
            }
        }
        if (pfd == null) pfd = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer;
        try {
            // Below API 35 no password can be passed, so the plain constructor is used, and a
            // protected file throws again.
            if (pw != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
                renderer = PdfLoader.open(pfd, PdfLoader.newLoadParamsBuilder().setPassword(pw).build());
            else
                renderer = new PdfRenderer(pfd);
        } catch (SecurityException e) {
            // Protected and no (right) password: DocumentOpener asks for one, or on older
            // versions says it can't be opened.
            pfd.close();
            // The descriptor is closed first because no renderer took ownership of it.
            throw new DocumentWriteException();
        }
        // Each opened document gets its own "pages" thread, and PdfPageSource gets that thread's
        // handler together with the renderer.
        HandlerThread thread = new HandlerThread("pages");
        thread.start();
        return new PdfPageSource(thread, new Handler(thread.getLooper()), renderer);
    }

    /** The document through PDFBox, opened with the password that opened it. */
    public PDDocument openDocument() throws IOException {
        String pw = loadedPassword != null ? loadedPassword : "";
        // PDFBox reads the same bytes the renderer used: the cached copy when there is one, else a
        // fresh stream from the uri.
        if (tempFile != null) return PDDocument.load(tempFile, pw);
        // The stream is closed when load returns; the caller owns the returned PDDocument and must
        // close it.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return PDDocument.load(in, pw);
        }
    }

    public OutputStream openSaveStream(Uri target) throws IOException {
        // Mode "w" writes to the chosen target; the caller closes the returned stream.
        return getContentResolver().openOutputStream(target, "w");
    }

    public void showError(int res) {
        if (isFinishing()) return;
        progressView.setVisibility(View.GONE);
        // The positive and negative buttons go to DialogClickListener kinds 0 and 1, and
        // cancelling the dialog goes to FinishOnCancelListener.
        new AlertDialog.Builder(this)
                .setMessage(res)
                .setPositiveButton(R.string.retry, new DialogClickListener(this, 0))
                .setNegativeButton(R.string.close, new DialogClickListener(this, 1))
                .setOnCancelListener(new FinishOnCancelListener(this))
                .show();
    }

    public void retry() {
        progressView.setVisibility(View.VISIBLE);
        // Reposts the opener with no password; the handler runs tasks one at a time, so it starts
        // only after any earlier load task ends.
        handler.post(new DocumentOpener(this, null, 0));
    }

    public void openWithPassword(String pw) {
        progressView.setVisibility(View.VISIBLE);
        passwordPanel.setVisibility(View.GONE);
        // Reopens with pw on the same loader thread as the first attempt, so attempts never
        // overlap.
        handler.post(new DocumentOpener(this, pw, 0));
    }

    // ── small helpers ───────────────────────────────────────────────

    /** Gives a dialog's custom view the usual side padding. */
    public View wrapDialogView(View v) {
        FrameLayout frame = new FrameLayout(this);
        frame.setPadding(dpToPx(20), dpToPx(8), dpToPx(20), 0);
        frame.addView(v);
        return frame;
    }

    /** The action bar's height, or the theme's actionBarSize before it is laid out. */
    public int toolbarHeight() {
        ActionBar bar = getActionBar();
        if (bar != null && bar.getHeight() > 0) return bar.getHeight();
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true))
            return TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
        return 0;
    }

    /** "Page N" for a 0-based index, in Persian digits when the language is fa. */
    private String pageLabel(int index) {
        // Example: index 4 gives the label for page 5, with "5" passed through localizeDigits.
        return getString(R.string.page_n, FileUtils.localizeDigits(String.valueOf(index + 1), "fa".equals(language)));
    }

    // ── go to page and search ───────────────────────────────────────

    public void showGoToPageDialog() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        // The hint shows the valid range, e.g. "1 - 120" for a 120-page document, in the digits of
        // the display language.
        input.setHint(FileUtils.localizeDigits("1 - " + source.pageCount, "fa".equals(language)));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.m_goto)
                .setView(wrapDialogView(input))
                .setPositiveButton(R.string.ok, (d, which) -> {
                    int n;
                    // Integer.parseInt also reads Persian digits. Empty or out of range moves
                    // nothing.
                    try { n = Integer.parseInt(input.getText().toString().trim()); }
                    catch (NumberFormatException e) { return; }
                    // Example: on a 120-page document, input 7 jumps to index 6, while 0 or 121
                    // are ignored.
                    if (n >= 1 && n <= source.pageCount) pageView.jumpToPage(n - 1);
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Asks for the keyboard to open with the dialog, so a number can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    private void showSearchDialog() {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.m_search)
                .setView(wrapDialogView(input))
                .setPositiveButton(R.string.ok, (d, which) -> search(input.getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The keyboard's search action goes through SearchSubmitListener, which also gets the
        // dialog and the input.
        input.setOnEditorActionListener(new SearchSubmitListener(this, input, dialog));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /** Finds the pages whose text holds every word of text, ignoring case. */
    public void search(String text) {
        // Example: "  Foo Bar " becomes ["foo", "bar"]; blank text trims to "", which splits to
        // [""], so the next line returns.
        String[] words = text.trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (words[0].isEmpty()) return;
        progressView.setVisibility(View.VISIBLE);
        // The scan runs on its own "search" thread, not the loader thread, and reopens the
        // document through PDFBox on every search.
        new Thread(() -> {
            ArrayList<Integer> hits = new ArrayList<>();
            try (PDDocument doc = openDocument()) {
                PDFTextStripper stripper = new PDFTextStripper();
                // PDFBox pages are 1-based; hits are stored 0-based to match the view's page
                // indices.
                for (int page = 1; page <= doc.getNumberOfPages(); page++) {
                    stripper.setStartPage(page);
                    stripper.setEndPage(page);
                    String pageText = stripper.getText(doc).toLowerCase(Locale.ROOT);
                    boolean all = true;
                    // Words may appear in any order and as substrings, e.g. "foo bar" matches a
                    // page holding "barrel ... food".
                    for (String w : words) all &= pageText.contains(w);
                    if (all) hits.add(page - 1);
                }
            } catch (Throwable ignored) {
            }
            // Any Throwable ends the scan early; the hits collected before it are still shown, so
            // a failure to open shows no results.
            runOnUiThread(() -> showSearchResults(hits));
        }, "search").start();
    }

    private void showSearchResults(ArrayList<Integer> hits) {
        if (isFinishing()) return;
        progressView.setVisibility(View.GONE);
        if (hits.isEmpty()) {
            Toast.makeText(this, R.string.no_results, Toast.LENGTH_SHORT).show();
        } else if (hits.size() == 1) {
            // A single hit jumps straight to its page without showing a list.
            pageView.jumpToPage(hits.get(0));
        } else {
            Integer[] pages = hits.toArray(new Integer[0]);
            String[] labels = new String[pages.length];
            for (int i = 0; i < pages.length; i++) labels[i] = pageLabel(pages[i]);
            // DialogActionListener kind 2 gets the 0-based page array, whose positions match the
            // labels.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.m_search)
                    .setItems(labels, new DialogActionListener(this, pages, 2))
                    .show();
        }
    }

    // ── editing ─────────────────────────────────────────────────────

    /** The toolbar's tool choice; choosing the selected tool again deselects it. */
    public void selectTool(int tool) {
        AnnotationManager m = annotationManager;
        // Example: choosing tool 2 while tool 2 is active gives 0, and choosing tool 3 while tool
        // 2 is active gives 3.
        m.tool = m.tool == tool ? 0 : tool;
        m.toolActive = m.tool != 0;
        pageView.setEditing(m.tool != 0);
        // toolbar is null when not editing; toggleEditing calls selectTool(0) before clearing
        // toolbar, so the rebuild still runs then.
        if (toolbar != null) toolbar.rebuild();
        pageView.invalidate();
    }

    /** The text note dialog, for a new note (note null) at x, y or for editing note. */
    public void editTextAnnotation(TextAnnotation note, int page, float x, float y) {
        AnnotationManager m = annotationManager;
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(2);
        input.setGravity(Gravity.START | Gravity.TOP);
        if (note != null) {
            input.setText(note.text);
            input.setSelection(input.getText().length());
        }
        // One-element holders shared with the row listeners; the manager keeps the last choice.
        float[] sizes = {note != null ? note.size : m.fontSize};
        int[] colors = {note != null ? note.color : m.textColor};
        boolean[] bolds = {note != null ? note.bold : m.textBold};
        LinearLayout sizeRow = new LinearLayout(this);
        LinearLayout colorRow = new LinearLayout(this);
        LinearLayout styleRow = new LinearLayout(this);
        // Slot 0 is the refresher itself, so each click redraws the rows.
        Runnable[] refresh = new Runnable[1];
        // The refresher builds the three rows from the holders and the input; running it once
        // fills them before the dialog is shown.
        refresh[0] = new StyleBarRefresher(this, sizeRow, sizes, refresh, colorRow, colors, styleRow, bolds, input);
        refresh[0].run();

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(input);
        for (LinearLayout row : new LinearLayout[]{sizeRow, colorRow, styleRow}) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each row gets its own LayoutParams with a 10 dp gap above it.
            lp.topMargin = dpToPx(10);
            column.addView(row, lp);
        }
        // OK hands the same holders to SaveTextClickListener, so it sees the choices made in the
        // rows, together with the note, page and point.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.t_text)
                .setView(wrapDialogView(column))
                .setPositiveButton(R.string.ok, new SaveTextClickListener(this, sizes, bolds, colors, note, page, x, y, input))
                .setNegativeButton(R.string.cancel, null);
        // Delete is offered only for an existing note, through DialogActionListener kind 1.
        if (note != null) builder.setNeutralButton(R.string.delete, new DialogActionListener(this, note, 1));
        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    public void onAnnotationsChanged() {
        pageView.invalidate();
        // Undo's enabled state follows the stack.
        invalidateOptionsMenu();
    }

    /** Shows or hides the AnnotationToolbar; while shown the action bar stays. */
    private void toggleEditing() {
        // The toolbar is added to, and removed from, the same FrameLayout that holds pageView.
        FrameLayout root = (FrameLayout) pageView.getParent();
        if (toolbar != null) {
            // The tool is cleared first, so the view leaves editing mode before the toolbar is
            // removed.
            selectTool(0);
            root.removeView(toolbar);
            toolbar = null;
            chromeLocked = false;
            pageView.setBottomPadding(0);
        } else {
            // Tool ids in toolbar order: 1 highlight, 2 pen, 3 text, 4 form, 5 eraser.
            ArrayList<Integer> ids = new ArrayList<>();
            if (prefs.getFlag("highlight")) ids.add(1);
            if (prefs.getFlag("pen")) ids.add(2);
            if (prefs.getFlag("text")) ids.add(3);
            // The form tool needs the form parse to have found forms: both null (not parsed yet)
            // and false leave it out.
            if (prefs.getFlag("forms") && Boolean.TRUE.equals(hasForms)) ids.add(4);
            // The eraser is listed whatever the flags say, e.g. with highlight and text on and no
            // forms, tools is {1, 3, 5}.
            ids.add(5);
            int[] tools = new int[ids.size()];
            for (int i = 0; i < tools.length; i++) tools[i] = ids.get(i);
            toolbar = new AnnotationToolbar(this, annotationManager, prefs.isNightMode(this), tools, new PageRef(this, 0));
            root.addView(toolbar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            // The pages end above the toolbar, whose height changes with the option row.
            toolbar.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> pageView.setBottomPadding(b - t));
            chromeLocked = true;
            ActionBar bar = getActionBar();
            // The bar is shown here because hideBar does nothing while chromeLocked is set.
            if (bar != null) bar.show();
        }
        // Rebuilds the menu so the edit item's check mark and the undo item follow the new state.
        invalidateOptionsMenu();
    }

    // ── scrolling ───────────────────────────────────────────────────

    public void onFastScroll() {
        // Both PdfView scroll callbacks end in hideBar.
        hideBar();
    }

    public void onReaderScrolled() {
        hideBar();
    }

    private void hideBar() {
        ActionBar bar = getActionBar();
        if (prefs.getFlag("auto_hide") && !chromeLocked && bar != null && bar.isShowing()) bar.hide();
    }

    // ── share ───────────────────────────────────────────────────────

    /** Shares the cached copy through DocProvider, copying it first when it isn't there. */
    private void share() {
        // Same name as loadDocument's copy, so a document that was opened through a copy is shared
        // without copying again.
        File copy = FileUtils.cacheFile(this, key);
        if (copy.isFile()) {
            startShare();
            return;
        }
        new Thread(() -> {
            try {
                // The copy runs off the UI thread; each outcome goes back to it, for the chooser
                // or for the failure toast.
                FileUtils.copyUriToFile(getContentResolver(), uri, copy, 419430400L);
                runOnUiThread(this::startShare);
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, R.string.share_failed, Toast.LENGTH_LONG).show());
            }
        }, "share").start();
    }

    private void startShare() {
        // The path is key plus ".pdf", then the encoded display name, e.g. key abc and name "My
        // file.pdf" give ".../abc.pdf/My%20file.pdf".
        Uri stream = Uri.parse("content://ir.quarenex.khana.full.docs/" + key + ".pdf/" + Uri.encode(fileName));
        // The read grant lets the receiving app open the stream through the provider.
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, stream)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, getString(R.string.m_share)));
    }

    // ── save as ─────────────────────────────────────────────────────

    private void showSaveAsDialog() {
        // Pages are dark when the view draws them through the invert filter.
        boolean dark = pageView.bitmapPaint.getColorFilter() != null;
        CheckBox keepDark = new CheckBox(this);
        keepDark.setText(R.string.keep_dark);
        // SaveAsClickListener gets both the dark state and the checkbox.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.m_save_as)
                .setMessage(R.string.save_as_msg)
                .setPositiveButton(R.string.ok, new SaveAsClickListener(this, dark, keepDark))
                .setNegativeButton(R.string.cancel, null);
        // The keep-dark box is shown only for dark pages; otherwise it stays unchecked and out of
        // view.
        if (dark) builder.setView(wrapDialogView(keepDark));
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 21 brings back the chosen save target; a cancelled pick or a missing uri does
        // nothing.
        if (requestCode == 21 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            saving = true;
            ProgressBar bar = new ProgressBar(this);
            // Not cancelable, so the progress dialog stays until SaveDocumentTask, which gets it,
            // deals with it.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.saving)
                    .setView(wrapDialogView(bar))
                    .setCancelable(false)
                    .show();
            // The write runs on a "save" thread, with darkPages as it stands when the result
            // arrives.
            new Thread(new SaveDocumentTask(this, data.getData(), darkPages, dialog), "save").start();
        }
    }

    // ── lifecycle ───────────────────────────────────────────────────

    @Override
    public void onCreate(Bundle saved) {
        // The pages run under the action bar; LoadTask step 0 pads them by its height.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(saved);
        prefs = DocumentStore.getInstance(this);
        FileUtils.handleStartup(this, null);

        Intent intent = getIntent();
        uri = intent.getData();
        // Defaults to false when the extra is absent.
        external = intent.getBooleanExtra("persisted", false);
        key = intent.getStringExtra("key");
        // Without a key, the SHA-1 of the uri string, as 40 lowercase hex characters, is used; the
        // same uri gives the same key on every open.
        if (key == null) {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.toString().getBytes(StandardCharsets.UTF_8)))
                    hex.append(String.format("%02x", b));
                key = hex.toString();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        String name = null;
        // A provider may refuse the query; the RuntimeException is swallowed and the fallbacks
        // below take over.
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        } catch (RuntimeException ignored) {
        }
        // A cached copy reopened from recents has no display name: the entry keeps it.
        if (name == null || name.isEmpty()) {
            ArrayList<RecentEntry> recents = prefs.loadRecent();
            // There is no break, so when several entries share the key, the last one's name wins.
            for (RecentEntry e : recents) if (e.key.equals(key)) name = e.name;
        }
        // A file uri answers no query: its last path segment is the file's own name.
        if ((name == null || name.isEmpty()) && ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            name = uri.getLastPathSegment();
        fileName = name != null && !name.isEmpty() ? name : "document.pdf";

        FrameLayout root = new FrameLayout(this);
        pageView = new PdfView(this);
        pageView.horizontal = prefs.getFlag("horizontal");
        pageView.rightToLeft = prefs.getFlag("rtl");
        pageView.setShowNumber(prefs.getFlag("page_number"));
        pageView.setShowHandle(prefs.getFlag("handle"));
        boolean night = prefs.isNightMode(this);
        // Dark pages need night mode as well: with night off, the pages are normal whatever
        // dark_pages says.
        pageView.applyColorMode(night, night && prefs.getFlag("dark_pages"));
        pageView.setFa("fa".equals(language));
        pageView.setListener(this);
        root.addView(pageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        progressView = new ProgressBar(this);
        root.addView(progressView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The password panel is a bare placeholder, hidden from the start.
        passwordPanel = new View(this);
        passwordPanel.setVisibility(View.GONE);
        root.addView(passwordPanel);
        setContentView(root);
        FileUtils.setupWindow(this);
        if (prefs.getFlag("keep_on")) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Posted to the view, so it runs on the UI thread after setContentView has attached the
        // view.
        pageView.post(new LoadTask(this, 0));
        HandlerThread loader = new HandlerThread("loader");
        loader.start();
        // A dedicated "loader" thread runs the opens one after another: first this attempt with no
        // password, then any retry or password attempt.
        handler = new Handler(loader.getLooper());
        handler.post(new DocumentOpener(this, null, 0));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nothing is saved before the document opens, so a failed load keeps the previously stored
        // position.
        if (source == null) return;
        // Stored as "page:offset" with the page cut to an int, e.g. the anchor {3.0, 0.25} gives
        // "3:0.25".
        float[] anchor = pageView.currentAnchor();
        StringBuilder joined = new StringBuilder();
        // marks is a TreeSet, so the list is ascending, e.g. {2, 9, 14} gives "2,9,14", and no
        // marks give an empty string.
        for (int m : marks) {
            if (joined.length() > 0) joined.append(',');
            joined.append(m);
        }
        ((SharedPreferences) prefs.storage).edit()
                .putString("pos_" + key, (int) anchor[0] + ":" + anchor[1])
                .putString("marks_" + key, joined.toString())
                .apply();
        // Only an existing recents entry is updated; the document is not added to recents here.
        if (prefs.getFlag("recents")) {
            ArrayList<RecentEntry> recents = prefs.loadRecent();
            for (RecentEntry e : recents) {
                if (e.key.equals(key)) {
                    e.page = pageView.displayedPage();
                    // The whole list is written back once its matching entry has changed.
                    prefs.saveRecent(recents);
                    break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (source != null) source.close();
        // A load still running finishes first; ReaderTask then closes what it opened.
        handler.getLooper().quitSafely();
    }

    // ── menu ────────────────────────────────────────────────────────

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared first so a rebuild without the bookmark item leaves no stale reference behind.
        bookmarkItem = null;
        if (source == null) return true;
        if (prefs.getFlag("bookmarks")) {
            // Item ids 1 to 8 match the cases in onOptionsItemSelected, and the order argument
            // keeps the items in that order.
            bookmarkItem = menu.add(0, 1, 0, R.string.m_bookmark).setCheckable(true);
            menu.add(0, 2, 1, R.string.m_bookmarks);
        }
        if (prefs.getFlag("go_to")) menu.add(0, 3, 2, R.string.m_goto);
        // Search has no flag and is offered whenever a document is open.
        menu.add(0, 4, 3, R.string.m_search);
        if (prefs.getFlag("share")) menu.add(0, 5, 4, R.string.m_share);
        if (prefs.getFlag("edit") && annotationManager != null) {
            menu.add(0, 6, 5, R.string.m_edit).setCheckable(true).setChecked(toolbar != null);
            // Undo appears only while editing.
            if (toolbar != null)
                menu.add(0, 7, 6, R.string.m_undo).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        // Save as appears while editing, or whenever the document already has annotations.
        if (annotationManager != null && (toolbar != null || annotationManager.hasAnnotations()))
            menu.add(0, 8, 7, R.string.m_save_as);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (bookmarkItem != null) {
            // Recomputed each time the menu is prepared, so the check follows the page currently
            // displayed.
            pageBookmarked = marks.contains(pageView.displayedPage());
            bookmarkItem.setChecked(pageBookmarked);
        }
        MenuItem undo = menu.findItem(7);
        // findItem returns null unless editing, and the undo item exists only when
        // annotationManager is set.
        if (undo != null) undo.setEnabled(!annotationManager.undoStack.isEmpty());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1: {
                int page = pageView.displayedPage();
                // remove returns false for an unmarked page, so one tap adds the mark and the next
                // removes it.
                if (!marks.remove(page)) marks.add(page);
                invalidateOptionsMenu();
                return true;
            }
            case 2: {
                if (marks.isEmpty()) {
                    Toast.makeText(this, R.string.no_bookmarks, Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Pages come out in ascending order from the TreeSet and are labelled 1-based.
                Integer[] pages = marks.toArray(new Integer[0]);
                String[] labels = new String[pages.length];
                for (int i = 0; i < pages.length; i++) labels[i] = pageLabel(pages[i]);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.m_bookmarks)
                        .setItems(labels, new DialogActionListener(this, pages, 2))
                        .show();
                return true;
            }
            case 3:
                showGoToPageDialog();
                return true;
            case 4:
                showSearchDialog();
                return true;
            case 5:
                share();
                return true;
            case 6:
                toggleEditing();
                return true;
            case 7:
                // Pops the newest step and runs it, e.g. a FieldValueChange putting a field's old
                // value back; an empty stack does nothing.
                if (!annotationManager.undoStack.isEmpty()) annotationManager.undoStack.pop().run();
                // Refreshes the view and the menu, so undo becomes disabled once the stack
                // empties.
                onAnnotationsChanged();
                return true;
            case 8:
                showSaveAsDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
