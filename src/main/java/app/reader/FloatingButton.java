/*
 * Custom view drawn as a rounded pill button with a diagonal gradient fill, ripple feedback,
 * elevation and one centered white label. The constructor measures the label's pixel bounds once.
 * Both onMeasure and onDraw reuse them: onMeasure sizes the view around the text with minimum
 * dimensions, and onDraw centers the text. Reporting Button as the accessibility class lets
 * accessibility services treat the view as a button.
 */
package app.reader;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import ir.quarenex.khana.MainActivity;
import ir.quarenex.khana.full.R;

public final class FloatingButton extends View {

    public final String label;
    public final float density;
    public final Paint textPaint;
    public final Rect textBounds;

    public FloatingButton(MainActivity activity, String labelText) {
        super(activity);
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textBounds = new Rect();

        this.label = labelText;
        Resources res = activity.getResources();
        this.density = res.getDisplayMetrics().density;

        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 18, res.getDisplayMetrics()));
        textPaint.getTextBounds(labelText, 0, labelText.length(), textBounds);

        GradientDrawable fill = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{res.getColor(R.color.btn_start), res.getColor(R.color.btn_end)});
        fill.setCornerRadius(28 * density);
        ColorStateList rippleTint = ColorStateList.valueOf(0x33FFFFFF);
        RippleDrawable bg = new RippleDrawable(rippleTint, fill, null);
        setBackground(bg);

        setElevation(4 * density);
        setClickable(true);
        setFocusable(true);
        setContentDescription(label);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return Button.class.getName();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The text bounds are offsets from the drawing origin on the baseline. Subtracting their
        // exact center therefore places the text's visual center, not its baseline, at the view's
        // center.
        float cx = getWidth() / 2.0f - textBounds.exactCenterX();
        float cy = getHeight() / 2.0f - textBounds.exactCenterY();
        canvas.drawText(label, cx, cy, textPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is at least 112 dp, or the text width plus 36 dp on each side; height is at least
        // 56 dp, or the text height plus 24 dp. At density 2 with a 100 px label, the width is
        // max(224, 100 + 144) = 244 px. resolveSize then fits these to the parent's constraints.
        int w = Math.max(Math.round(112 * density), textBounds.width() + Math.round(72 * density));
        int h = Math.max(Math.round(56 * density), textBounds.height() + Math.round(24 * density));
        setMeasuredDimension(
                View.resolveSize(w, widthMeasureSpec),
                View.resolveSize(h, heightMeasureSpec));
    }
}
