/*
 * Invisible span that reserves an indent one eighth of the text size wide, e.g. 4 px at 32 px;
 * draw paints nothing.
 */
package app.reader;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public final class IndentSpan extends ReplacementSpan {
    public final float indentFactor = 1/8F;
    @Override public void draw(Canvas canvas, CharSequence text, int start, int end,
            float x, int top, int y, int bottom, Paint paint) {}

    @Override public int getSize(Paint paint, CharSequence text, int start, int end,
            Paint.FontMetricsInt fm) {
        // Fills fm with the paint's own metrics so the span leaves the line height unchanged.
        if (fm != null) paint.getFontMetricsInt(fm);
        return Math.round(paint.getTextSize() * indentFactor);
    }
}
