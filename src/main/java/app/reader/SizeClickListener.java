/*
 * Stores a tapped width as the ink width when tool 2 is active, otherwise as the highlighter
 * width, then rebuilds the toolbar so the selection ring moves.
 */
package app.reader;

import android.view.View;

public final class SizeClickListener implements View.OnClickListener {
    public final AnnotationToolbar toolbar;
    public final float size;

    public SizeClickListener(AnnotationToolbar t, float size) { this.toolbar = t; this.size = size; }
    @Override public void onClick(View v) {
        AnnotationToolbar t = this.toolbar;
        AnnotationManager s = t.state;
        if (s.tool == 2) s.inkWidth = this.size; else s.highlighterWidth = this.size;
        t.rebuild();
    }
}
