/*
 * Finishes a double-tap zoom. In horizontal mode a zoom under 1.02 is set to exactly 1 and snapped
 * to a page; tiles are then requested, since ViewTask skipped them while the zoom ran.
 */
package app.reader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class ZoomEndListener extends AnimatorListenerAdapter {
    public final PdfView v;

    public ZoomEndListener(PdfView v) {
        this.v = v;
    }

    @Override
    public final void onAnimationEnd(Animator a) {
        PdfView pdfView = v;
        if (pdfView.horizontal && pdfView.zoom < 1.02f) {
            pdfView.zoom = 1f;
            pdfView.clampScroll();
            pdfView.snapToPage(0);
        }
        pdfView.scheduleTileRequest();
    }
}
