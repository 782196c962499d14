package app.reader;

import android.graphics.Bitmap;
import android.graphics.RectF;

public final class TileReadyTask implements Runnable {
    public final PdfPageSource document;
    public final int pageIndex, tileIndex;
    public final RectF bounds;
    public final Bitmap bitmap;

    public TileReadyTask(PdfPageSource d, int page, int tileIdx, RectF rect,
                  Bitmap bmp) {
        document = d; pageIndex = page; tileIndex = tileIdx;
        bounds = rect; bitmap = bmp;
    }

    @Override public final void run() {
        PdfPageSource pd = document;
        int page = pageIndex, tileIdx = tileIndex;
        RectF rect = bounds;
        Bitmap bmp = bitmap;
        if (pd.closed) return;
        PdfView v = pd.view;
        // A result is dropped unless its pageIndex still equals the view's current pageIndexHint.
        if (v == null || page != v.pageIndexHint) return;
        // Replaces any earlier tile stored under the same tileIdx.
        v.overlays.put(tileIdx, new Tile(rect, bmp));
        v.invalidate();
    }
}
