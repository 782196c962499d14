/*
 * One placed widget of a form field: its page, bounds, on value and cached text layout.
 */
package app.reader;

import android.graphics.RectF;
import android.text.StaticLayout;

public final class AnnotationTextCache {
    public final RectF bounds = new RectF();
    public StaticLayout layout;
    public String layoutKey;
    public String onValue;
    public int pageIndex;
    public FormField field;
}
