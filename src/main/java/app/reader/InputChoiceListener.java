/*
 * Dialog click handler that writes a form field's value through the activity's AnnotationManager.
 * kind decides the source of the value: for kind 0, choices is a String array of options;
 * otherwise it is an EditText holding typed text.
 */
package app.reader;

import android.content.DialogInterface;
import android.widget.EditText;

import ir.quarenex.khana.ReaderActivity;

/** Implements {@link DialogInterface.OnClickListener}. */
public final class InputChoiceListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final ReaderActivity activity;
    public final FormField item;
    public final Object choices;

    public InputChoiceListener(ReaderActivity activity, FormField item, Object choices, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
        this.choices = choices;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                AnnotationManager manager = activity.annotationManager;
                FormField field = item;
                // which is the tapped row's position and is used directly as an index into the
                // choices array.
                String value = ((String[]) choices)[which];
                manager.setFieldValue(field, value);
                dialog.dismiss();
                return;
            }
            default: {
                AnnotationManager manager = activity.annotationManager;
                FormField field = item;
                // The text is read when the button is pressed. Unlike case 0, this branch does not
                // call dismiss itself.
                String value = ((EditText) choices).getText().toString();
                manager.setFieldValue(field, value);
                return;
            }
        }
    }
}
