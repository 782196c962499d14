package fontapi;

import fontio.FontFile;

import java.io.EOFException;

/** Finds a font file by name. */
public interface FontSource {
    FontFile lookupFont(String name) throws EOFException;
}
