package app.reader;

/** What PdfView reports page changes and scrolling to; ReaderActivity implements it. */
public interface PageListener {
}
