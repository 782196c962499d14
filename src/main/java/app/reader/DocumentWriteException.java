/*
 * A checked exception type that carries no message or state.
 */
package app.reader;

public final class DocumentWriteException extends Exception {
}
