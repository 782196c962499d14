/*
 * LRU cache of page bitmaps keyed by page index, with its budget counted in each bitmap's bytes
 * rather than in entries.
 */
package app.reader;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache<Integer, Bitmap> {
    public BitmapCache(int maxBytes) { super(maxBytes); }

    @Override
    public final int sizeOf(Integer k, Bitmap b) { return b.getByteCount(); }
}
