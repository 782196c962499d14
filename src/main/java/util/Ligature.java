package util;

/** A ligature entry of an AFM char metric; its successor and result are not kept. */
public final class Ligature {
    public Ligature() {
    }
}
