/*
 * Puts a text annotation back into a list at a remembered position, serving as an undo step. kind
 * selects how that position is bounded before insertion.
 */
package app.reader;

import java.util.List;

/** Implements {@link Runnable}. */
public final class ListInsertRunnable implements Runnable {
    public final int kind;
    public final List list;
    public final int index;
    public final TextAnnotation item;

    public ListInsertRunnable(List list, int index, TextAnnotation item, int kind) {
        this.kind = kind;
        this.list = list;
        this.index = index;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                List list = this.list;
                int i = index;
                int size = list.size();
                // Only the upper bound is clamped, so an index past the end appends.
                list.add(Math.min(i, size), item);
                return;
            }
            default: {
                List list = this.list;
                int i = index;
                int size = list.size();
                // This also clamps below zero. That matters when the index came from indexOf as
                // -1: the item is then inserted at the front instead of throwing.
                list.add(Math.max(0, Math.min(i, size)), item);
                return;
            }
        }
    }
}
