/*
 * Renders one whole page at the requested size on the worker thread and posts the outcome to the
 * UI thread as a TileDoneTask. Pages outside the wanted visible range are not rendered; they are
 * reported with a null bitmap and no failure flag.
 */
package app.reader;

import android.graphics.Bitmap;

// Whole-page bitmap.
public final class PageRenderTask implements Runnable {
    public final PdfPageSource document;
    public final int index, w, h;

    public PageRenderTask(PdfPageSource d, int i, int width, int height) {
        document = d; index = i; w = width; h = height;
    }

    @Override public final void run() {
        PdfPageSource pd = document;
        int i = index, width = w, height = h;
        if (pd.closed) return;
        boolean inRange = i >= pd.visibleFirst && i <= pd.visibleLast;
        Bitmap bmp = null;
        if (inRange)
            bmp = pd.renderPage(i, width, height, null);
        boolean renderFailed = inRange && bmp == null;
        pd.mainHandler.post(new TileDoneTask(pd, i, bmp, renderFailed));
    }
}
