package app.reader;

import android.graphics.Bitmap;
import android.graphics.RectF;

public final class TileReadyTask implements Runnable {
    public final PdfPageSource document;
    public final int version, pageIndex;
    public final RectF bounds;
    public final Bitmap bitmap;

    public TileReadyTask(PdfPageSource d, int version, int page, RectF rect,
                  Bitmap bmp) {
        document = d; this.version = version; pageIndex = page;
        bounds = rect; bitmap = bmp;
    }

    @Override public final void run() {
        PdfPageSource pd = document;
        int version = this.version, page = pageIndex;
        RectF rect = bounds;
        Bitmap bmp = bitmap;
        if (pd.closed) return;
        PdfView v = pd.view;
        // A result is dropped unless its version still equals the view's current tileVersion.
        if (v == null || version != v.tileVersion) return;
        // Replaces any earlier tile stored under the same page.
        v.overlays.put(page, new Tile(rect, bmp));
        v.invalidate();
    }
}
