/*
 * Click handler for a font-size chip. It writes its size into the shared one-element selection
 * array, then runs callbacks[0] so the owner can react to the new choice.
 */
package app.reader;

import android.view.View;

/** Implements {@link View.OnClickListener}. */
public final class SizeSelectListener implements View.OnClickListener {
    public final float[] selected;
    public final float value;
    public final Runnable[] callbacks;

    public SizeSelectListener(float[] selected, float value, Runnable[] callbacks) {
        this.selected = selected;
        this.value = value;
        this.callbacks = callbacks;
    }

    @Override
    public final void onClick(View v) {
        selected[0] = value;
        callbacks[0].run();
    }
}
