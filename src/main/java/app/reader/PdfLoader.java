/*
 * Static helpers that create a LoadParams builder and open a PdfRenderer from a file descriptor
 * with those parameters, such as a password.
 */
package app.reader;

import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public abstract class PdfLoader {
    public static LoadParams.Builder newLoadParamsBuilder() {
        return new LoadParams.Builder();
    }
    public static PdfRenderer open(ParcelFileDescriptor parcelFileDescriptor,
            LoadParams loadParams) throws IOException {
        return new PdfRenderer(parcelFileDescriptor, loadParams);
    }
}
