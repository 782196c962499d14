package fontio;

/** A loaded font file, as FontCache hands it out. */
public class FontFile {
}
