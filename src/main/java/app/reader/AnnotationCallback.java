package app.reader;

/** What AnnotationManager reports edits to; ReaderActivity implements it. */
public interface AnnotationCallback {
}
