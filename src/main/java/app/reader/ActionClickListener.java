package app.reader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import ir.quarenex.khana.MainActivity;
import ir.quarenex.khana.full.R;

/**
 * Kind 0: target is MainActivity, and a click opens the document picker (request code 1). Other
 * kinds: target is a Switch, which a click on its row toggles.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        if (kind == 0) {
            MainActivity activity = (MainActivity) target;
            try {
                activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf"), 1);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.pick_failed, Toast.LENGTH_SHORT).show();
            }
        } else {
            ((Switch) target).toggle();
        }
    }
}
