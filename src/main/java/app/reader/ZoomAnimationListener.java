package app.reader;

import android.animation.ValueAnimator;

public final class ZoomAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final float px, py;
    public final PdfView v;

    public ZoomAnimationListener(PdfView view, float focusX, float focusY) {
        v = view;
        px = focusX; py = focusY;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator a) {
        // keep the content point under the double-tap fixed while the zoom
        // animates: p = (scroll + px) / z is invariant under (z, scroll)
        PdfView pdfView = v;
        float nz = (float) a.getAnimatedValue();
        float fx = px, fy = py;
        // This must use the old zoom, so zoom is assigned only after both scroll lines. E.g.
        // scroll 100, focus 50, zoom 1 to 2 gives 250, and (250+50)/2 = 150 = (100+50)/1.
        pdfView.scrollX = (pdfView.scrollX + fx) / pdfView.zoom * nz - fx;
        pdfView.scrollY = (pdfView.scrollY + fy) / pdfView.zoom * nz - fy;
        pdfView.zoom = nz;
        pdfView.clampScroll();
        pdfView.notifyPageChanged();
        pdfView.invalidate();
    }
}
