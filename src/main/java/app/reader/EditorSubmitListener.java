/*
 * Handles the keyboard action key in a form-field edit dialog. It reads the EditText, stores that
 * text as the field's value through the activity's AnnotationManager, and closes the dialog.
 */
package app.reader;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import ir.quarenex.khana.ReaderActivity;

/** Implements {@link TextView.OnEditorActionListener}. */
public final class EditorSubmitListener implements TextView.OnEditorActionListener {
    public final ReaderActivity activity;
    public final FormField item;
    public final EditText input;
    public final AlertDialog dialog;

    public EditorSubmitListener(ReaderActivity activity, FormField item, EditText input,
            AlertDialog dialog) {
        this.activity = activity;
        this.item = item;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        AnnotationManager manager = activity.annotationManager;
        FormField field = item;
        // The text is read at the moment the action fires, not when the listener was built.
        String value = input.getText().toString();
        manager.setFieldValue(field, value);
        dialog.dismiss();
        // Returning true for every actionId consumes the action, so the keyboard does not run its
        // own default handling.
        return true;
    }
}
