/*
 * Draws a solid-colour tile with a tinted, tilted icon near its bottom-left corner. The
 * constructor fixes the colour, tint and alpha once, and draw sizes the icon from the current
 * bounds on each call.
 */
package app.reader;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import util.FileUtilities;

public final class ColorSpineDrawable extends SpineDrawable {

    public final int color;
    public final Paint filterPaint;
    public final RectF bounds;

    public ColorSpineDrawable(int color, int iconTint, float iconAlpha) {
        this.bounds = new RectF();
        this.color = color;
        this.filterPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // With SRC_IN the icon keeps its shape but all its colours become iconTint.
        this.filterPaint.setColorFilter(new PorterDuffColorFilter(iconTint,
                PorterDuff.Mode.SRC_IN));
        // Alpha maps 0..1 onto 0..255, e.g. 0.5 gives round(127.5) = 128.
        this.filterPaint.setAlpha(Math.round(iconAlpha * 255f));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        // drawColor fills the whole current clip, not only getBounds().
        canvas.drawColor(this.color);
        float s = Math.min(r.width(), r.height());
        float cx = r.left + 0.5f * s;
        float cy = r.bottom - 0.36f * s;
        canvas.save();
        canvas.rotate(-14f, cx, cy);
        // For 100×200 bounds s is 100, so the 115-pixel icon square is centred 50 in from the left
        // and 36 up from the bottom, overhanging the edges.
        bounds.set(cx - 1.15f * s / 2f, cy - 1.15f * s / 2f, cx + 1.15f * s / 2f,
                cy + 1.15f * s / 2f);
        canvas.drawBitmap(FileUtilities.iconBitmap, null, bounds, filterPaint);
        // Restoring undoes the rotation so that later drawing on this canvas is not tilted.
        canvas.restore();
    }

}
