package app.reader;

/** Undo step for a moved text note: puts it back at x, y and lays it out again there. */
public final class TextPlaceChange implements Runnable {
    public final AnnotationManager manager;
    public final TextAnnotation note;
    public final float x, y;

    public TextPlaceChange(AnnotationManager manager, TextAnnotation note, float x, float y) {
        this.manager = manager;
        this.note = note;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void run() {
        note.x = x;
        note.y = y;
        // The wrap width depends on x, so the layout is rebuilt.
        manager.layoutText(note);
    }
}
