package app.reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import ir.quarenex.khana.SettingsActivity;

/**
 * A settings row that opens a single-choice dialog. callback.index says which setting values
 * belong to: 0 "lang", 1 "horizontal" (set for "h"), 2 "rtl" (set for "rtl"), 3 "night". A choice
 * is stored, the screen rebuilt, and for language and night the activity recreated.
 */
public final class OptionClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
    public final BaseActivity activity;
    public final int titleRes;
    public final String[] labels;
    public final int selected;
    public final PageRef callback;
    public final String[] values;

    public OptionClickListener(BaseActivity activity, int titleRes, String[] labels, int selected,
            PageRef callback, String[] values) {
        this.activity = activity;
        this.titleRes = titleRes;
        this.labels = labels;
        this.selected = selected;
        this.callback = callback;
        this.values = values;
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setSingleChoiceItems(labels, selected, this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String value = values[which];
        SharedPreferences.Editor editor =
                ((SharedPreferences) DocumentStore.getInstance(activity).storage).edit();
        switch (callback.index) {
            case 0: editor.putString("lang", value); break;
            case 1: editor.putBoolean("horizontal", "h".equals(value)); break;
            case 2: editor.putBoolean("rtl", "rtl".equals(value)); break;
            default: editor.putString("night", value); break;
        }
        // apply updates the in-memory values at once, so the rebuild and recreate below see them.
        editor.apply();
        dialog.dismiss();
        ((SettingsActivity) callback.owner).buildItems();
        if (callback.index == 0 || callback.index == 3) callback.owner.recreate();
    }
}
