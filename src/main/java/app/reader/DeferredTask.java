/*
 * Runnable with two modes chosen by kind. Kind 0 puts an annotation back into a list. Any other
 * value asks a PdfPageSource to load page sizes for index, passing the given ViewTask.
 */
package app.reader;

import java.util.List;

/** Implements {@link Runnable}. */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int index;
    public final Object value;

    public DeferredTask(Object target, int index, Object value, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                List list = (List) target;
                int i = index;
                int size = list.size();
                // Clamping to the list size keeps add from throwing when the list has shrunk since
                // index was recorded. For example, index 5 in a 3-item list inserts at 3, the end.
                list.add(Math.min(i, size), (Annotation) value);
                return;
            }
            default:
                ((PdfPageSource) target).loadPageSizes(index, (ViewTask) value);
                return;
        }
    }
}
