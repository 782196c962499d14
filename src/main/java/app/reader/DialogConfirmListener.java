/*
 * Handles the positive button of a reader dialog holding a text field, and reads the field only
 * when tapped.
 */
package app.reader;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import ir.quarenex.khana.ReaderActivity;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final ReaderActivity activity;
    public final EditText input;

    public DialogConfirmListener(ReaderActivity activity, EditText input, int kind) { this.activity = activity; this.input = input; this.kind = kind; }
    @Override public void onClick(DialogInterface dialog, int which) {
        EditText input = this.input; ReaderActivity a = this.activity;
        if (this.kind == 0) {
            // Kind 0 shows progress, hides the password panel and posts a DocumentOpener with the
            // typed password; any other kind hands the text to openWithPassword.
            String password = input.getText().toString(); a.progressView.setVisibility(View.VISIBLE); a.passwordPanel.setVisibility(View.GONE); a.handler.post(new DocumentOpener(a, password, 0)); }
        else a.openWithPassword(input.getText().toString());
    }
}
