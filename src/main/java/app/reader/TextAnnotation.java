package app.reader;

import android.text.StaticLayout;

public final class TextAnnotation extends Annotation {
    public float x, y;
    public String text;
    public float size;
    public int color;
    public float width;
    public StaticLayout layout;
    public boolean rightToLeft;
    public float height;
    public boolean bold;

    /**
     * For right-to-left text x is the right edge: x=0.5, width=100, pageWidth=400 gives 0.25.
     */
    public final float computeX(float pageWidth) {
        if (rightToLeft) {
            return x - width / pageWidth;
        }
        return x;
    }
}
