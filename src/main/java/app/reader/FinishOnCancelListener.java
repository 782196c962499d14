/*
 * Finishes the reader activity when the dialog this listener is attached to is cancelled, so
 * cancelling the dialog also leaves the screen.
 */
package app.reader;

import android.content.DialogInterface;

import ir.quarenex.khana.ReaderActivity;

/** Implements {@link DialogInterface.OnCancelListener}. */
public final class FinishOnCancelListener implements DialogInterface.OnCancelListener {
    public final ReaderActivity activity;

    public FinishOnCancelListener(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
