/*
 * Handles a long press on the recents list. It looks up the pressed entry by position in the
 * activity's recents list and shows a dialog titled with that entry's name. The remove button
 * passes the entry to DialogActionListener kind 0, and cancel only closes the dialog.
 */
package app.reader;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import ir.quarenex.khana.MainActivity;
import ir.quarenex.khana.full.R;

/** Asks whether to remove the long-pressed recent entry; removal is DialogActionListener kind 0. */
public final class RecentItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final MainActivity activity;

    public RecentItemLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        RecentEntry entry = (RecentEntry) activity.recents.get(position);
        new AlertDialog.Builder(activity)
                .setTitle(entry.name)
                .setPositiveButton(R.string.remove, new DialogActionListener(activity, entry, 0))
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Returning true consumes the long press, so the list does not also deliver an item click
        // that would open the entry.
        return true;
    }
}
