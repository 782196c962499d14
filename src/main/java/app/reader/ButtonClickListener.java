/*
 * Click handler whose behaviour is chosen by kind. Kind 0 removes a recent-document entry: it
 * drops the entry from the main activity's store, passes it to FileUtils.cleanupRecent, refreshes
 * the list and shows a toast. Any other kind flips a shared boolean held in a one-element array
 * and then runs the callback held in a one-element Runnable array.
 */
package app.reader;

import android.view.View;
import android.widget.Toast;

import util.FileUtils;
import ir.quarenex.khana.MainActivity;
import ir.quarenex.khana.full.R;

public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object action;

    public ButtonClickListener(Object target, Object action, int kind) {
        this.kind = kind;
        this.target = target;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        Object value = target;
        switch (kind) {
            case 0: {
                PageListAdapter adapter = (PageListAdapter) value;
                adapter.getClass();
                MainActivity c = adapter.activity;
                final RecentEntry entry = (RecentEntry) action;
                c.store.removeRecent(entry.key);
                FileUtils.cleanupRecent(c, entry);
                c.updateRecents();
                Toast.makeText(c, R.string.removed, Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                boolean[] enabledHolder = (boolean[]) value;
                // The flag is flipped before the callback runs, so the callback reads the new
                // state through the same array.
                enabledHolder[0] = !enabledHolder[0];
                Runnable[] callback = (Runnable[]) action;
                callback[0].run();
                break;
            }
        }
    }
}
