/*
 * Runnable with two modes for opening a document that may be locked. Mode 0 calls loadDocument
 * with the given password and passes the outcome to the UI thread: a ReaderTask on success, a
 * LoadTask on failure, or this class again in mode 1 on DocumentWriteException. Mode 1 hides the
 * progress view and asks for a password; OK goes to DialogConfirmListener, while Cancel and
 * dismissal finish the activity.
 */
package app.reader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import ir.quarenex.khana.ReaderActivity;
import ir.quarenex.khana.full.R;

import java.io.FileNotFoundException;

public final class DocumentOpener implements Runnable {

    public final String password;
    public final ReaderActivity activity;
    public final int mode;

    public DocumentOpener(ReaderActivity act, String pw, int mode) {
        this.mode = mode;
        activity = act;
        password = pw;
    }

    @Override
    public void run() {
        String pw = password;
        ReaderActivity act = activity;
        switch (mode)
        {
            case 0:
                act.getClass();
                try {
                    PdfPageSource store = act.loadDocument(pw);
                    act.runOnUiThread(new ReaderTask(act, pw, store, 0));
                    return;
                } catch (DocumentWriteException e) {
                    // The rejected password is passed along, so mode 1 can tell a first prompt
                    // (null) from a retry.
                    act.runOnUiThread(new DocumentOpener(act, pw, 1));
                    return;
                } catch (SecurityException | FileNotFoundException e) {
                    act.runOnUiThread(new LoadTask(act, 1));
                    return;
                } catch (Throwable e) {
                    act.runOnUiThread(new LoadTask(act, 2));
                    return;
                }
            default:
                act.getClass();
                // A non-null password means one was already tried, so the prompt adds the
                // wrong-password message.
                boolean wrongPw = (pw != null);
                // Nothing is shown for an activity that is already finishing.
                if (!act.isFinishing()) {
                    act.progressView.setVisibility(View.GONE);
                    // Below API 35 there is no prompt and only the locked_old error appears.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        act.showError(R.string.locked_old);
                    } else {
                        EditText input = new EditText(act);
                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        input.setHint(R.string.password);
                        AlertDialog.Builder builder = new AlertDialog.Builder(act)
                                .setTitle(R.string.locked_title)
                                .setView(act.wrapDialogView(input))
                                .setPositiveButton(R.string.ok, new DialogConfirmListener(act, input, 0))
                                .setNegativeButton(R.string.cancel, new DialogClickListener(act, 1))
                                .setOnCancelListener(new FinishOnCancelListener(act));
                        if (wrongPw) {
                            builder.setMessage(R.string.wrong_password);
                        }
                        Dialog dialog = builder.create();
                        // Opens the soft keyboard together with the dialog so the password can be
                        // typed at once.
                        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        dialog.show();
                    }
                    return;
                }
        }
    }
}
