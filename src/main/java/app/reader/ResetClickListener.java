/*
 * Dialog button handler that clears a form field by setting its value to the empty string through
 * the activity's AnnotationManager.
 */
package app.reader;

import android.content.DialogInterface;

import ir.quarenex.khana.ReaderActivity;

/** Implements {@link DialogInterface.OnClickListener}. */
public final class ResetClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final ReaderActivity activity;
    public final FormField item;

    public ResetClickListener(ReaderActivity activity, FormField item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Both branches perform the same clear, so the value of kind does not change the result.
        switch (kind) {
            case 0:
                activity.annotationManager.setFieldValue(item, "");
                return;
            default:
                activity.annotationManager.setFieldValue(item, "");
                return;
        }
    }
}
