package app.reader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Arrays;

/**
 * A {@link PdfRenderer} driven from a single worker thread.
 *
 * <p>{@code PdfRenderer} allows only one page to be open at a time, so every
 * renderer call goes through {@link #workerHandler}, and results return via
 * {@link #mainHandler}.
 */

public final class PdfPageSource {
    public final int pageCount;
    public final float[] pageWidths;
    public final float[] pageHeights;

    // Worker thread that runs every renderer call.
    public final HandlerThread thread;
    public final Handler workerHandler;
    public final PdfRenderer renderer;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Sizes measured on the worker; the UI thread reads pageWidths/pageHeights.
    public final float[] measuredWidths;

    public final float[] measuredHeights;
    public volatile boolean closed;
    public PdfView view;

    // Generation of the latest tile request.
    public volatile int requestId;
    // Pages whose full-page bitmaps are still wanted.
    public volatile int visibleFirst = 0, visibleLast = -1;

    private static final int BATCH = 40;

    public PdfPageSource(HandlerThread thread, Handler worker, PdfRenderer pdf) {
        this.thread = thread;
        workerHandler = worker;
        renderer = pdf;
        pageCount = pdf.getPageCount();
        // Fallback size, used when the document has no pages or page 0 cannot be opened.
        float w = 612, h = 792;

        if (pageCount > 0) {
            try (PdfRenderer.Page p = pdf.openPage(0)) {
                // Clamped to at least 1 so that divisions by page width or height stay finite.
                w = Math.max(1, p.getWidth());
                h = Math.max(1, p.getHeight());
            } catch (RuntimeException ignored) {
            }
        }
        pageWidths = new float[pageCount];
        pageHeights = new float[pageCount];
        Arrays.fill(pageWidths, w);
        Arrays.fill(pageHeights, h);
        // Every page starts at page 0's size until loadPageSizes measures it. The measured arrays
        // are separate copies written on the worker.
        measuredWidths = pageWidths.clone();
        measuredHeights = pageHeights.clone();
    }

    /** Drops pending work and closes the renderer on the worker thread. */
    public final void close() {
        // Set first, so queued or running tasks that check closed stop touching the renderer.
        closed = true;
        view = null; // stop post-close posts from invalidating a dead view

        Runnable quit = new CloseTask(this, 0);
        // Drops every queued task, including pending size batches and tile renders.
        workerHandler.removeCallbacksAndMessages(null);
        // post returns false once the worker looper has quit.
        if (!workerHandler.post(quit)) {
            // The worker has already quit. Close still must happen.
            quit.run();
        }
    }

    /** Reads a bounded batch of page sizes on the worker thread. */
    public final void loadPageSizes(int from, ViewTask onMeasured) {
        if (closed) return;

        // At most BATCH pages are opened per task, so a large document does not hold the worker
        // for long.
        int to = Math.min(pageCount, from + BATCH);
        boolean changed = false;
        for (int i = from; i < to; i++) {
            // A page that fails to open keeps its previous size, and the batch continues.
            try (PdfRenderer.Page p = renderer.openPage(i)) {
                float pw = Math.max(1, p.getWidth());
                float ph = Math.max(1, p.getHeight());
                if (pw != measuredWidths[i] || ph != measuredHeights[i]) {
                    measuredWidths[i] = pw;
                    measuredHeights[i] = ph;
                    changed = true;
                }
            } catch (RuntimeException ignored) {
            }
        }
        // A post happens only when some size changed. The clones keep the posted copies apart from
        // later worker writes.
        if (changed) {
            mainHandler.post(new SizeUpdateTask(this,
                    measuredWidths.clone(), measuredHeights.clone(),
                    onMeasured));
        }
        // One task per batch so that close() can interleave
        if (to < pageCount)
            workerHandler.post(new DeferredTask(this, to, onMeasured, 1));
    }


    /**
     * Renders a page (or a clip of it) to a fresh bitmap.
     *
     * @param pageIndex page to render
     * @param width bitmap width in pixels
     * @param height bitmap height in pixels
     * @param matrix view mapping, or
     *               {@code null} for a full page fit to the bitmap
     * @return bitmap or {@code null} on failure
     */
    public final Bitmap renderPage(int pageIndex, int width, int height,
                              Matrix matrix) {
        Bitmap bitmap = null;
        // try-with-resources closes the page even when rendering throws, since only one page may
        // be open at a time.
        try (PdfRenderer.Page page = renderer.openPage(pageIndex)) {
            bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);

            // White paper behind the page content.
            bitmap.eraseColor(Color.WHITE);

            page.render(bitmap, null, matrix,
                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } catch (Throwable ignored) {
            bitmap = null;
        }
        return bitmap;
    }
}
