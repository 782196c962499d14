/*
 * Main-thread jobs posted for a PdfView, chosen by kind. The tile request waits for pinches,
 * flings, handle drags and zoom animations to settle. It then bumps tileVersion so that older
 * TileReadyTask results are dropped, and posts one TileRenderTask for each visible page drawn
 * wider than its full-page bitmap can show sharply. Existing overlays are kept only for those
 * pages. The relayout kind clears overlays, relays out, repaints and schedules a fresh tile
 * request.
 */
package app.reader;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.SparseArray;

// Kind 0 requests sharp tiles for the visible pages, kind 1 repaints, any
// other kind relayouts.
public final class ViewTask implements Runnable {
    public final int kind;
    public final PdfView view;

    public ViewTask(PdfView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PdfView pdfView = view;
                if (pdfView.document == null || pdfView.pageLeft == null) return;
                // Wait until gestures and animations have settled.
                if (pdfView.scaleDetector.isInProgress()
                        || pdfView.scrollAnimating || pdfView.handleDragging) return;
                ValueAnimator za = pdfView.zoomAnimator;
                // A running zoom animation skips the whole request; ZoomEndListener schedules a
                // new one when the animation ends.
                if (za == null || !za.isRunning()) {
                    // A new generation makes tiles from older requests stale.
                    int version = ++pdfView.tileVersion;
                    pdfView.document.requestId = version;
                    // Refreshes firstVisible and lastVisible before the loop reads them.
                    pdfView.updateVisibleRange();

                    SparseArray<Tile> keep = new SparseArray<>();
                    for (int pageIndex = pdfView.firstVisible;
                         pageIndex <= pdfView.lastVisible; pageIndex++) {
                        RectF pageBounds = new RectF();
                        pdfView.pageBounds(pageIndex, pageBounds);
                        Bitmap page = pdfView.bitmapCache.get(pageIndex);
                        // A cached full-page bitmap sets the sharpness target, otherwise
                        // pageBitmapWidth does.
                        float target = page != null ? page.getWidth()
                                : pdfView.pageBitmapWidth(pageIndex);
                        // A tile is requested only when the page is drawn more than 15% wider than
                        // the target. For example, a 1000-pixel bitmap shown 1200 wide gets a
                        // tile, but one shown 1100 wide does not.
                        if (pageBounds.width() <= target * 1.15f) continue;

                        // Only the on-screen part of the page is rendered at
                        // view resolution.
                        float vl = Math.max(0f, pageBounds.left);
                        float vt = Math.max(0f, pageBounds.top);
                        float vr = Math.min(pdfView.viewWidth, pageBounds.right);
                        float vb = Math.min(pdfView.viewHeight, pageBounds.bottom);
                        // A page less than one pixel on screen on either axis gets no tile.
                        if (vr - vl < 1 || vb - vt < 1) continue;
                        int w = (int) Math.ceil(vr - vl);
                        int h = (int) Math.ceil(vb - vt);

                        // ox and oy are the clip's offset inside the page, and part gives the clip
                        // as fractions of the page. For example, a 2000-wide page starting at x
                        // -500 in a 1080 view gives ox 500, w 1080, left 0.25 and right 0.79.
                        float ox = vl - pageBounds.left;
                        float oy = vt - pageBounds.top;
                        RectF part = new RectF();
                        part.left = ox / pageBounds.width();
                        part.top = oy / pageBounds.height();
                        part.right =
                                (w + ox) / pageBounds.width();
                        part.bottom =
                                (h + oy) / pageBounds.height();
                        PdfPageSource doc = pdfView.document;
                        // scale is view pixels per page unit, based on the page's measured width.
                        float scale = pageBounds.width() / pdfView.document.pageWidths[pageIndex];
                        doc.workerHandler.post(new TileRenderTask(doc, version,
                                scale, ox, oy,
                                pageIndex, w, h, part));
                        Tile old = pdfView.overlays.get(pageIndex);
                        // An old overlay survives only for pages that just got a new request, so
                        // it stays drawn until TileReadyTask replaces it.
                        if (old != null) keep.put(pageIndex, old);
                    }
                    // Drop finished tiles that are no longer needed.
                    pdfView.overlays = keep;
                    pdfView.invalidate();
                }
                break;

            case 1:
                view.invalidate();
                break;

            default:
                PdfView v = view;
                // Tiles from the old layout are discarded before relayout, and scheduleTileRequest
                // then asks for new ones.
                v.overlays.clear();
                v.relayout();
                v.invalidate();
                v.scheduleTileRequest();
                break;
        }
    }
}
