/*
 * Carries copied page-size snapshots from the worker to the main thread, so the live pageWidths
 * and pageHeights arrays are written there rather than on the worker.
 */
package app.reader;

// Installs measured page sizes on the UI thread, then runs the callback.
public final class SizeUpdateTask implements Runnable {
    public final PdfPageSource document;
    public final float[] widths, heights;
    public final ViewTask callback;

    public SizeUpdateTask(PdfPageSource doc, float[] w, float[] h,
                   ViewTask cb) {
        document = doc; widths = w; heights = h; callback = cb;
    }

    @Override public final void run() {
        PdfPageSource pd = document;
        float[] w = widths, h = heights;
        ViewTask cb = callback;
        // A source closed while this task was queued skips both the copy and the callback.
        if (pd.closed) return;
        System.arraycopy(w, 0, pd.pageWidths, 0, pd.pageCount);
        System.arraycopy(h, 0, pd.pageHeights, 0, pd.pageCount);
        cb.run();
    }
}
