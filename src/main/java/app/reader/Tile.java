/*
 * A rendered bitmap paired with the rectangle it covers, stored per page in the view's overlays.
 */
package app.reader;

import android.graphics.Bitmap;
import android.graphics.RectF;

public final class Tile {
    public final RectF bounds;
    public final Bitmap bitmap;

    public Tile(RectF bounds, Bitmap bitmap) {
        this.bounds = bounds; this.bitmap = bitmap;
    }
}
