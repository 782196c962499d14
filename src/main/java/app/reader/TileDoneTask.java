/*
 * Main-thread completion of a whole-page render. It clears the page's pending mark, then either
 * caches the new bitmap and schedules a sharper tile request, or, after a failed render, trims the
 * cache and holds off prefetch for a second.
 */
package app.reader;

import android.graphics.Bitmap;
import android.os.SystemClock;

public final class TileDoneTask implements Runnable {
    public final PdfPageSource document;
    public final int pageIndex;
    public final Bitmap bitmap;
    public final boolean renderFailed;

    public TileDoneTask(PdfPageSource d, int page, Bitmap bmp,
                 boolean failed) {
        document = d; pageIndex = page; bitmap = bmp;
        renderFailed = failed;
    }

    @Override public final void run() {
        PdfPageSource pd = document;
        int page = pageIndex;
        Bitmap bmp = bitmap;
        boolean failed = renderFailed;
        if (pd.closed) return;
        PdfView v = pd.view;
        if (v == null) return;
        // The mark is removed even for skipped out-of-range pages, whose null bitmap without a
        // failure flag triggers nothing else.
        v.pendingLoads.remove(page);
        if (bmp != null) {
            v.bitmapCache.put(page, bmp);
            v.invalidate();
            v.scheduleTileRequest();
        } else if (failed) {
            // Rendering failed: back off for a second, then repaint so
            // prefetch runs again.
            v.trimCache();
            v.nextPrefetchTime = SystemClock.uptimeMillis() + 1000L;
            v.postInvalidateDelayed(1000L);
        }
    }
}
