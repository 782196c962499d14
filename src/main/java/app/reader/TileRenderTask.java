package app.reader;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

// Sharp tile for the on-screen part of a page, rendered on the worker.
public final class TileRenderTask implements Runnable {
    public final PdfPageSource document;
    public final int version, page, w, h;
    public final float scale, ox, oy;
    public final RectF part;

    public TileRenderTask(PdfPageSource d, int version, float scale, float ox, float oy,
                   int page, int width, int height, RectF part) {
        document = d; this.version = version; this.scale = scale;
        this.ox = ox; this.oy = oy; this.page = page;
        w = width; h = height; this.part = part;
    }

    @Override public final void run() {
        PdfPageSource pd = document;
        // A newer request or a closed document makes this tile useless.
        if (pd.closed || version != pd.requestId) return;
        // Page units to screen pixels, then shifted so the visible part starts at the bitmap's
        // origin.
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(-ox, -oy);
        Bitmap bmp = pd.renderPage(page, w, h, matrix);
        if (bmp != null) pd.mainHandler.post(new TileReadyTask(pd, version, page, part, bmp));
    }
}
