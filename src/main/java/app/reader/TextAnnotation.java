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
    public float padding;
    public boolean bold;

    /**
     * For right-to-left text x is the right edge: x=200, width=100, zoom=2 gives 150.
     */
    public final float computeX(float zoom) {
        if (rightToLeft) {
            return x - width / zoom;
        }
        return x;
    }
}
