package fontio;

import java.io.EOFException;
import java.util.HashMap;
import java.util.Map;

/** Font files by name. */
public final class FontCache {
    public final Map<String, FontFile> fonts = new HashMap<>();

    /**
     * Returns the font stored under name, or null when there is none.
     */
    public FontFile findFont(String name) throws EOFException {
        return fonts.get(name);
    }
}
