/*
 * Carries a document open through its later steps, chosen by kind. Kind 0 installs the opened page
 * source in the view, restores bookmarks and position, creates the annotation manager, updates
 * recents, and may start the forms and copy threads. The copy thread runs kind 1, which posts kind
 * 2 to the main looper to point the recent entry at the cached file. LoadTask's form parsing
 * returns through runOnUiThread as kind 3, handled by the default branch.
 */
package app.reader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import ir.quarenex.khana.ReaderActivity;
import ir.quarenex.khana.full.R;

import util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

/** 阅读页的后续任务：文档打开后的界面设置、复制到缓存、复制后更新最近记录、套用表单解析结果。 */
public final class ReaderTask implements Runnable {
    public final int kind;   // 0=文档已打开 / 1=复制 Uri 到缓存 / 2=复制完成后更新最近记录 / 其他=表单解析结果
    public final Context context;
    /**
     * Their meaning depends on kind: 0 gets the password and the PdfPageSource, 1 the key and
     * source Uri, 2 the key and cached File, and any other kind the Boolean form flag and parsed
     * AnnotationUtils.
     */
    public final Object value, data;

    public ReaderTask(Context context, Object value, Object data, int kind) { this.kind = kind; this.context = context; this.value = value; this.data = data; }

    @Override public void run() {
        switch (this.kind) {
        case 0 -> { String password = (String) value; ReaderActivity s = (ReaderActivity) context;
            PdfPageSource d = (PdfPageSource) data;
            // loadedPassword is recorded even when the page is closing. The source is closed there
            // because nothing else holds it yet.
            s.loadedPassword = password; if (s.isFinishing() || s.isDestroyed()) { d.close(); return; }
            // A document with no pages is closed and reported as an open error without being
            // installed.
            if (d.pageCount == 0) { d.close(); s.showError(R.string.err_open); return; }
            s.source = d;
            s.progressView.setVisibility(View.GONE); s.setTitle(s.fileName);
            TreeSet<Integer> marks = new TreeSet<>();
            // Bookmarks are a comma list; empty and unparsable items are skipped and duplicates
            // merge, so "3,,7,3,x" gives {3, 7}.
            for (String m : ((SharedPreferences) s.prefs.storage).getString("marks_" + s.key, "").split(",")) {
                if (!m.isEmpty()) {
                    try { marks.add(Integer.parseInt(m)); } catch (NumberFormatException e) {}
                }
            }
            s.marks = marks;
            float[] pos = null;
            if (s.prefs.getFlag("resume")) {
                // 保存格式为 "页码:页内位置"
                String saved = ((SharedPreferences) s.prefs.storage).getString("pos_" + s.key, null);
                if (saved != null) {
                    // "12:0.25" gives page 12 at fraction 0.25. A missing colon or a bad number
                    // throws a RuntimeException, and the view then starts at page 0, fraction 0.
                    try { String[] parts = saved.split(":");
                        pos = new float[]{Integer.parseInt(parts[0]), Float.parseFloat(parts[1])}; }
                    catch (RuntimeException e) { pos = null; }
                }
            }
            PdfView v = s.pageView;
            int page = pos != null ? (int) pos[0] : 0;
            float frac = pos != null ? pos[1] : 0f;
            v.document = d; d.view = v;
            // Clears bitmaps, queued loads, overlays, zoom and cached page left from any previous
            // document before the target page and fraction are set and relayout runs.
            v.bitmapCache.evictAll(); v.pendingLoads.clear();
            v.overlays.clear(); v.zoom = 1f; v.cachedPage = -1; v.pageLeft = null;
            v.pendingPage = page; v.pageFraction = frac; v.relayout();
            v.lastInteraction = android.os.SystemClock.uptimeMillis();
            v.invalidate();
            d.workerHandler.post(new ListRemoveRunnable(d, new ViewTask(s.pageView, 2), 1));
            // Created only after the source is installed; the form-result branch returns early
            // while it is still null.
            s.annotationManager = new AnnotationManager(d, s, s.getResources().getDisplayMetrics().density);
            s.pageView.setLayer(s.annotationManager);
            if (s.prefs.getFlag("forms")) new Thread(new LoadTask(s, 3), "forms").start();
            if (!s.prefs.getFlag("recents")) FileUtils.sweepCache(s, s.key);
            else {
                File temp = FileUtils.cacheFile(s, s.key);
                boolean needsCopy; String recentUri;
                if (s.external) { recentUri = s.uri.toString(); needsCopy = false; }
                else {
                    // Only content URIs can get a persistable read grant; a SecurityException
                    // marks the grant as not taken.
                    boolean persisted = ContentResolver.SCHEME_CONTENT.equals(s.uri.getScheme());
                    if (persisted) try { s.getContentResolver().takePersistableUriPermission(s.uri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException e) { persisted = false; }
                    // A copy is needed only when there is no lasting grant, no temp file and no
                    // cached copy from an earlier open.
                    needsCopy = !persisted && s.tempFile == null && !temp.isFile();
                    if (persisted || needsCopy) recentUri = s.uri.toString();
                    // Otherwise the recent entry points at the cache file.
                    else recentUri = Uri.fromFile(temp).toString();
                }
                RecentEntry entry = new RecentEntry();
                entry.key = s.key;
                entry.name = s.fileName;
                entry.uri = recentUri;
                entry.page = s.pageView.displayedPage();
                entry.count = s.source.pageCount;
                entry.time = System.currentTimeMillis();
                DocumentStore p = s.prefs;
                ArrayList<RecentEntry> recents = p.loadRecent();
                // Any older entry with the same key is removed before the new one goes first, so
                // each key appears once, newest first.
                for (Iterator<RecentEntry> it = recents.iterator(); it.hasNext();) if (it.next().key.equals(entry.key)) it.remove();
                recents.add(0, entry);
                // Beyond 30 entries the oldest are dropped from the end: 30 entries plus a new key
                // gives 31, and one is evicted.
                ArrayList<RecentEntry> evicted = new ArrayList<>();
                while (recents.size() > 30) evicted.add(recents.remove(recents.size() - 1));
                p.saveRecent(recents);
                // Evicted entries are cleaned up only after the shortened list is saved.
                for (RecentEntry old : evicted) FileUtils.cleanupRecent(s, old);
                // Uses the application context so the copy thread doesn't hold the activity.
                // sweepCache waits until the copy finishes.
                if (needsCopy) new Thread(new ReaderTask(s.getApplicationContext(), s.key, s.uri, 1), "copy").start();
                else FileUtils.sweepCache(s, s.key);
            }
            // Refreshes the options menu now that the source and marks are set.
            s.invalidateOptionsMenu();
        }
        case 1 -> { Uri source = (Uri) data; String docid = (String) value;
            // This is the same path kind 0 checks with isFile, so a finished copy stops later
            // opens from copying again.
            File target = FileUtils.cacheFile(context, docid);
            // The last argument is 419430400, which is 400 × 1024 × 1024. On any failure the
            // recent entry keeps the original URI and sweepCache is not called.
            try { FileUtils.copyUriToFile(context.getContentResolver(), source, target,
                    419430400L); }
            catch (Exception e) { return; }
            new Handler(Looper.getMainLooper()).post(new ReaderTask(context, docid, target, 2));
        }
        case 2 -> { String key = (String) value; File temp = (File) data;
            DocumentStore p = DocumentStore.getInstance(context);
            String newUri = Uri.fromFile(temp).toString();
            ArrayList<RecentEntry> recents = p.loadRecent();
            // Saves only when the key is still in the list; if the entry is gone nothing is
            // written, but sweepCache still runs.
            for (RecentEntry e : recents) if (e.key.equals(key)) { e.uri = newUri; p.saveRecent(recents); break; }
            FileUtils.sweepCache(context, key);
        }
        default -> { ReaderActivity s = (ReaderActivity) context;
            if (s.isDestroyed() || s.annotationManager == null) return;
            // Set before the fields check, so the flag is recorded even when no fields were found.
            s.hasForms = (Boolean) value;
            AnnotationUtils parsedForms = (AnnotationUtils) data;
            // A failed parse (null) or a form with no fields leaves the existing formFields
            // untouched.
            if (parsedForms == null || parsedForms.fields.isEmpty()) return;
            s.annotationManager.formFields = parsedForms;
            s.pageView.invalidate();
            if (s.toolbar != null) s.toolbar.rebuild();
        } }
    }
}
