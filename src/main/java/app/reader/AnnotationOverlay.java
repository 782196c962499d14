package app.reader;

/** The markup layer that PdfView draws and hands touches to; AnnotationManager implements it. */
public interface AnnotationOverlay {
}
