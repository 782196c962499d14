/*
 * Runs a search for the dialog's text when the keyboard action key is pressed, then dismisses the
 * dialog.
 */
package app.reader;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import ir.quarenex.khana.ReaderActivity;

/** Implements {@link TextView.OnEditorActionListener}. */
public final class SearchSubmitListener implements TextView.OnEditorActionListener {
    public final ReaderActivity activity;
    public final EditText input;
    public final AlertDialog dialog;

    public SearchSubmitListener(ReaderActivity activity, EditText input, AlertDialog dialog) {
        this.activity = activity;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The text is passed as typed, without trimming, so even an empty field reaches search.
        activity.search(input.getText().toString());
        dialog.dismiss();
        // Returning true consumes the action whatever actionId is.
        return true;
    }
}
