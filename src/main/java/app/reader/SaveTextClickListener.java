/*
 * Confirms the text-annotation dialog. It first stores the chosen style as the manager's defaults,
 * then creates, edits or deletes a TextAnnotation and pushes the matching inverse onto the undo
 * stack. The style arrays are one-element holders shared with the style pickers, so index 0 holds
 * the current choice. A null annotation means a new one is placed at pageIndex, x and y; otherwise
 * the existing one is changed in place or removed.
 */
package app.reader;

import android.content.DialogInterface;
import android.widget.EditText;

import ir.quarenex.khana.ReaderActivity;

import java.util.ArrayDeque;
import java.util.List;

/** Implements {@link DialogInterface.OnClickListener}. */
public final class SaveTextClickListener implements DialogInterface.OnClickListener {
    public final ReaderActivity activity;
    public final float[] sizes;
    public final boolean[] boldFlags;
    public final int[] colors;
    public final TextAnnotation annotation;
    public final int pageIndex;
    public final float x;
    public final float y;
    public final EditText input;

    public SaveTextClickListener(ReaderActivity activity, float[] sizes, boolean[] boldFlags,
            int[] colors, TextAnnotation annotation, int pageIndex, float x, float y,
            EditText input) {
        this.activity = activity;
        this.sizes = sizes;
        this.boldFlags = boldFlags;
        this.colors = colors;
        this.annotation = annotation;
        this.pageIndex = pageIndex;
        this.x = x;
        this.y = y;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AnnotationManager manager = activity.annotationManager;
        float[] sizes = this.sizes;
        // These defaults are written before the text is checked, so the last style chosen sticks
        // even when nothing is saved.
        manager.fontSize = sizes[0];
        boolean[] boldFlags = this.boldFlags;
        manager.textBold = boldFlags[0];
        int[] colors = this.colors;
        manager.textColor = colors[0];
        String text = input.getText().toString();
        float size = sizes[0];
        boolean bold = boldFlags[0];
        int color = colors[0];
        AnnotationCallback callback = manager.callback;
        ArrayDeque undoStack = manager.undoStack;
        TextAnnotation existing = annotation;
        if (existing == null) {
            // Blank or whitespace-only text on a new annotation does nothing at all: no
            // annotation, no undo step and no change notice.
            if (!text.trim().isEmpty()) {
                TextAnnotation created = new TextAnnotation();
                created.page = pageIndex;
                created.x = x;
                created.y = y;
                created.text = text;
                created.size = size;
                created.bold = bold;
                created.color = color;
                // For right-to-left text, x is the right edge, so it is kept at least 0.1 of the
                // page width from the left. For example, x=0.05 becomes 0.1.
                if ((created.rightToLeft = AnnotationUtils.isRtlText(text)) && created.x < 0.1F) {
                    created.x = 0.1F;
                }
                // Laid out before it joins the page list, so the list never holds an annotation
                // without a layout.
                manager.layoutText(created);
                List list = manager.getPageAnnotations(created.page);
                list.add(created);
                // The undo for a creation is removing the same object from the same list.
                undoStack.push(new ListRemoveRunnable(list, created, 0));
                ((ReaderActivity) callback).onAnnotationsChanged();
            }
        } else {
            // Old values are captured before any write so the undo step can restore them.
            String oldText = existing.text;
            float oldSize = existing.size;
            boolean oldBold = existing.bold;
            int oldColor = existing.color;
            List list = manager.getPageAnnotations(existing.page);
            if (text.trim().isEmpty()) {
                // The position is taken before removal so undo reinserts the annotation where it
                // was. ListInsertRunnable kind 1 also copes with -1.
                int index = list.indexOf(existing);
                list.remove(existing);
                undoStack.push(new ListInsertRunnable(list, index, existing, 1));
            } else {
                existing.text = text;
                existing.size = size;
                existing.bold = bold;
                existing.color = color;
                manager.layoutText(existing);
                // Undo reapplies the captured old text and style, then lays the annotation out
                // again.
                undoStack.push(new ApplyStyleRunnable(manager, existing, oldText, oldSize, oldBold, oldColor));
            }
            ((ReaderActivity) callback).onAnnotationsChanged();
        }
    }
}
