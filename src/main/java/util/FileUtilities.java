package util;

import android.graphics.Bitmap;

/** The logo bitmap that the spine drawables paint, decoded once by FileUtils.setupWindow. */
public final class FileUtilities {
    public static Bitmap iconBitmap;
}
