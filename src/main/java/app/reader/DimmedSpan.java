/*
 * Fades text by scaling the paint's existing alpha to 65 percent; for example, alpha 255 becomes
 * round(165.75) = 166.
 */
package app.reader;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public final class DimmedSpan extends CharacterStyle {
    public final float alpha;

    public DimmedSpan() {
        this.alpha = 0.65f;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setAlpha(Math.round(tp.getAlpha() * alpha));
    }
}
