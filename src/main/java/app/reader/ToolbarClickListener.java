/*
 * Handles toolbar taps: kind 0 carries a tool id for the activity's selectTool, and any other kind
 * carries a colour.
 */
package app.reader;

import android.view.View;

import ir.quarenex.khana.ReaderActivity;

public final class ToolbarClickListener implements View.OnClickListener {
    public final int kind;
    public final AnnotationToolbar toolbar;
    public final int value;

    public ToolbarClickListener(AnnotationToolbar t, int value, int kind) { this.kind = kind; this.toolbar = t; this.value = value; }
    @Override public void onClick(View v) {
        int value = this.value; AnnotationToolbar t = this.toolbar;
        // Kind 0 passes the value to the owner's selectTool.
        if (this.kind == 0) { ((ReaderActivity) t.controller.owner).selectTool(value); }
        else { AnnotationManager s = t.state;
            // Tool 2 takes the value as its ink colour, every other tool as the highlighter
            // colour; rebuild then redraws the swatch rings.
            if (s.tool == 2) s.inkColor = value; else s.highlighterColor = value;
            t.rebuild(); }
    }
}
