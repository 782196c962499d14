/*
 * Click handler for a color swatch. It writes its color into the shared one-element selection
 * array, then runs callbacks[0] so the owner can react to the new choice.
 */
package app.reader;

import android.view.View;

/** Implements {@link View.OnClickListener}. */
public final class ColorSelectListener implements View.OnClickListener {
    public final int[] selected;
    public final int value;
    public final Runnable[] callbacks;

    public ColorSelectListener(int[] selected, int value, Runnable[] callbacks) {
        this.selected = selected;
        this.value = value;
        this.callbacks = callbacks;
    }

    @Override
    public final void onClick(View v) {
        // Index 0 is the only slot used. Every listener built on the same array sees this write.
        selected[0] = value;
        callbacks[0].run();
    }
}
