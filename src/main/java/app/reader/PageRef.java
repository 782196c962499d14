/*
 * Pairs a page index with the activity that owns it; both are fixed.
 */
package app.reader;

public final class PageRef {
    public final int index;
    public final BaseActivity owner;

    public PageRef(BaseActivity owner, int index) {
        this.index = index;
        this.owner = owner;
    }
}
