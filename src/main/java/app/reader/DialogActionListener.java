/*
 * Dialog button handler that dispatches on kind. Kind 0 removes a recent entry from a MainActivity
 * in the same steps as the click listener's kind 0. Kind 1 deletes a text annotation from its
 * page's list in the reader and pushes an undo runnable that reinserts it. Any other kind uses
 * which as an index into an array of page numbers and jumps the reader to that page.
 */
package app.reader;

import android.content.DialogInterface;
import android.widget.Toast;

import util.FileUtils;
import ir.quarenex.khana.MainActivity;
import ir.quarenex.khana.ReaderActivity;
import ir.quarenex.khana.full.R;

import java.util.List;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final BaseActivity owner;
    public final Object payload;

    public DialogActionListener(BaseActivity owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Object value = payload;
        switch (kind) {
            default: {
                Integer[] pages = (Integer[]) value;
                final ReaderActivity a = (ReaderActivity) owner;
                // which indexes pages directly, so the array must match the dialog's items one to
                // one; an index past its end throws.
                final int page = pages[which];
                a.pageView.jumpToPage(page);
                break;
            }
            case 1: {
                ReaderActivity activity = (ReaderActivity) owner;
                AnnotationManager am = activity.annotationManager;
                am.getClass();
                final TextAnnotation ta = (TextAnnotation) value;
                final List anns = am.getPageAnnotations(ta.page);
                // The index is taken before removal so the undo runnable can put the annotation
                // back in the same slot. If the annotation is not in the list, nothing is changed
                // or pushed.
                int index = anns.indexOf(ta);
                if (index >= 0) {
                    anns.remove(ta);
                    am.undoStack.push(new ListInsertRunnable(anns, index, ta, 0));
                    ((ReaderActivity) am.callback).onAnnotationsChanged();
                }
                break;
            }
            case 0: {
                final RecentEntry entry = (RecentEntry) value;
                MainActivity activity = (MainActivity) owner;
                activity.store.removeRecent(entry.key);
                FileUtils.cleanupRecent(activity, entry);
                activity.updateRecents();
                Toast.makeText(activity, R.string.removed, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
