/*
 * Dialog button handler whose mode picks the action on the reader activity: mode 0 calls retry and
 * any other mode finishes the activity, as the password prompt's Cancel button does with mode 1.
 */
package app.reader;

import android.content.DialogInterface;

import ir.quarenex.khana.ReaderActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final ReaderActivity activity;

    public DialogClickListener(ReaderActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ReaderActivity act = activity;
        switch (mode)
        {
            case 0:
                act.retry();
                return;
            default:
                act.finish();
                return;
        }
    }
}
