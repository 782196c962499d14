/*
 * Restores a text annotation's text, size, bold flag and color, then lays it out again.
 * SaveTextClickListener pushes one onto the undo stack holding the values captured before an edit,
 * so running it reverts that edit.
 */
package app.reader;

/** Implements {@link Runnable}. */
public final class ApplyStyleRunnable implements Runnable {
    public final AnnotationManager manager;
    public final TextAnnotation annotation;
    public final String text;
    public final float size;
    public final boolean bold;
    public final int color;

    public ApplyStyleRunnable(AnnotationManager manager, TextAnnotation annotation, String text,
            float size, boolean bold, int color) {
        this.manager = manager;
        this.annotation = annotation;
        this.text = text;
        this.size = size;
        this.bold = bold;
        this.color = color;
    }

    @Override
    public final void run() {
        AnnotationManager manager = this.manager;
        TextAnnotation annotation = this.annotation;
        annotation.text = text;
        annotation.size = size;
        annotation.bold = bold;
        annotation.color = color;
        // Called only after all four fields are written, so layoutText works from the restored
        // values.
        manager.layoutText(annotation);
    }
}
