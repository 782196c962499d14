/*
 * An IOException subtype with no message or fields of its own.
 */
package app.reader;

import java.io.IOException;

public final class PdfIoException extends IOException {}
