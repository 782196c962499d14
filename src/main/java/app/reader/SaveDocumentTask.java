/*
 * Opens a fresh copy of the document and the output stream, then lets saveDocument write and close
 * the document. A permission refusal is reported as the locked-edit message, and any other failure
 * as a save failure.
 */
package app.reader;

import android.app.AlertDialog;
import android.net.Uri;

import ir.quarenex.khana.ReaderActivity;
import ir.quarenex.khana.full.R;

import java.io.OutputStream;

/** Off-thread save: writes the document to the given Uri, then reports the result on the UI thread. */
public final class SaveDocumentTask implements Runnable {
    public final ReaderActivity activity;
    public final Uri uri;
    public final boolean darkPages;
    public final AlertDialog progressDialog;

    public SaveDocumentTask(ReaderActivity activity, Uri uri, boolean darkPages, AlertDialog progressDialog) {
        this.activity = activity;
        this.uri = uri;
        this.darkPages = darkPages;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        Uri uri = this.uri;
        boolean darkPages = this.darkPages;
        // 0 means success; otherwise it holds the string resource to show.
        int error = 0;
        ReaderActivity activity = this.activity;
        // The stream is closed by try-with-resources even when saving fails.
        try (OutputStream out = activity.openSaveStream(uri)) {
            AnnotationUtils.saveDocument(activity.openDocument(), activity.annotationManager, darkPages, out);
        } catch (PdfIoException e) {
            error = R.string.locked_edit;
        } catch (Throwable ignored) {
            error = R.string.save_failed;
        }
        // Posted in every case, carrying the error code and the target Uri.
        activity.runOnUiThread(new SaveResultTask(activity, progressDialog, error, uri));
    }
}
