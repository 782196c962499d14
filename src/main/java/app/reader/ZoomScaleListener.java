/*
 * focusX and focusY carry gesture state between callbacks: onScaleBegin records the focus and
 * stops any fling, onScale zooms and rescrolls, and onScaleEnd settles the zoom and requests
 * tiles.
 */
package app.reader;

import android.view.ScaleGestureDetector;

/**
 * Pinch-zoom handler for PdfView that keeps the content point under the fingers fixed while zoom
 * stays within 1 to 5.
 */
public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    public float focusX;
    public float focusY;
    public final PdfView view;

    public ZoomScaleListener(PdfView pageView) {
        view = pageView;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        focusX = detector.getFocusX();
        focusY = detector.getFocusY();
        PdfView v = view;
        v.scroller.forceFinished(true);
        v.scrollAnimating = false;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        PdfView v = view;
        float oldZoom = v.zoom;
        float newZoom = Math.max(1, Math.min(5, oldZoom * detector.getScaleFactor()));
        // The content point is taken under the previous focus and placed under the new one, so
        // moving fingers also pan; e.g. zoom 2, scrollX 100 and focus 50 give content 75, and at
        // zoom 3 with focus 60 scrollX becomes 165.
        float contentX = (v.scrollX + focusX) / oldZoom;
        float contentY = (v.scrollY + focusY) / oldZoom;
        v.zoom = newZoom;
        focusX = detector.getFocusX();
        focusY = detector.getFocusY();
        v.scrollX = contentX * newZoom - focusX;
        v.scrollY = contentY * newZoom - focusY;
        v.clampScroll();
        v.notifyPageChanged();
        v.invalidate();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        PdfView v = view;
        // In horizontal mode a zoom below 1.02 snaps back to exactly 1 before snapping to a page.
        if (v.horizontal && v.zoom < 1.02f) {
            v.zoom = 1;
            v.clampScroll();
            v.snapToPage(0);
        }
        v.scheduleTileRequest();
    }
}
