/*
 * Base type for all page annotations; page is the index of the page the annotation sits on.
 */
package app.reader;

public abstract class Annotation {
    public int page;
}
