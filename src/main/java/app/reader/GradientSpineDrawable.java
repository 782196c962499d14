/*
 * Draws a horizontal colour-gradient bar with a large, faint white icon tilted and offset from one
 * end, clipped to the bar. onBoundsChange builds the gradient across the current bounds and draw
 * reuses that paint.
 */
package app.reader;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import ir.quarenex.khana.full.R;

import util.FileUtilities;

public final class GradientSpineDrawable extends SpineDrawable {

    public final int startColor;
    public final int endColor;
    public final float widthPx;
    public final boolean leftAligned;
    public final Paint bgPaint = new Paint();
    public final Paint bitmapPaint;
    public final RectF bounds = new RectF();

    public GradientSpineDrawable(Resources resources, boolean left) {
        startColor = resources.getColor(R.color.bar_start);
        endColor = resources.getColor(R.color.bar_end);
        // 52 dp in pixels: the gap between the chosen end of the bar and the icon.
        widthPx = resources.getDisplayMetrics().density * 52;
        leftAligned = left;
        // Anti-alias plus bitmap filtering smooths the scaled, rotated icon.
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // -1 is opaque white, so with SRC_IN the icon keeps its shape but turns white.
        bitmapPaint.setColorFilter(new PorterDuffColorFilter(-1,
                PorterDuff.Mode.SRC_IN));
        // Math.round(30.6) gives an alpha of 31 out of 255.
        bitmapPaint.setAlpha(Math.round(120 * 0.255F));
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        // Spans the left to the right edge so the colours fill exactly the current width.
        bgPaint.setShader(new LinearGradient(bounds.left, 0f, bounds.right, 0f,
                startColor, endColor, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        canvas.save();
        // The clip is needed because the icon, 1.7 times the bar's height, overflows the bar.
        canvas.clipRect(r);
        canvas.drawRect(r, bgPaint);
        float iconSize = r.height() * 1.7f;
        // For height 100 at density 2 the icon is 170 px, so a left-aligned centre sits 104 + 85 =
        // 189 px from the left.
        float cx = leftAligned
                ? r.left + widthPx + iconSize / 2
                : r.right - widthPx - iconSize / 2;
        float cy = r.top + r.height() * 0.54f;
        canvas.rotate(-14f, cx, cy);
        bounds.set(cx - iconSize / 2, cy - iconSize / 2,
                cx + iconSize / 2, cy + iconSize / 2);
        canvas.drawBitmap(FileUtilities.iconBitmap, null, bounds, bitmapPaint);
        canvas.restore();
    }
}
