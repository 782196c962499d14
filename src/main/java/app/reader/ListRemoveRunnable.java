/*
 * Undo step with two modes. Kind 0 removes an annotation from a list, reversing an add. Any other
 * kind loads page sizes starting at page 1 on a PdfPageSource.
 */
package app.reader;

import java.util.List;

/** Implements {@link Runnable}. */
public final class ListRemoveRunnable implements Runnable {
    public final int kind;
    public final Object list;
    public final Object item;

    public ListRemoveRunnable(Object list, Object item, int kind) {
        this.kind = kind;
        this.list = list;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((List) list).remove((Annotation) item);
                return;
            default:
                ((PdfPageSource) list).loadPageSizes(1, (ViewTask) item);
                return;
        }
    }
}
