/*
 * Tests the AFM font-metrics parser reached through DocumentStore.parseAfm. One test feeds a full
 * header and two character metrics and reads the parsed fields back. The other feeds four
 * malformed inputs, each of which must end in an IOException.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.tom_roush.fontbox.afm.CharMetric;
import com.tom_roush.fontbox.afm.FontMetrics;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AfmTest {

    /**
     * Encodes the text as US-ASCII, wraps it in a buffered stream, builds a DocumentStore on that
     * stream with the argument 1, and runs parseAfm on it.
     */
    static FontMetrics parse(String text) throws IOException {
        return new DocumentStore(new BufferedInputStream(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII))), 1).parseAfm();
    }

    @Test
    public void readsHeaderAndCharMetrics() throws IOException {
        FontMetrics font = parse("StartFontMetrics 4.1\nFontName Demo-Bold\nFontBBox -10 -20 900 950\n"
                + "Ascender 700\nComment first\nStartCharMetrics 2\nC 65 ; WX 600 ; N A ; B 0 0 10 10 ;\n"
                + "CH 42 ; WX 500 ; N B ; L C D ;\nEndCharMetrics\nStartKernData\n"); // after char metrics an unknown key ends parsing
        assertEquals("Demo-Bold", font.getFontName());
        assertEquals(-20f, font.getFontBBox().getLowerLeftY(), 0f);
        assertEquals(700f, font.getAscender(), 0f);
        assertEquals("first", font.getComments().get(0));
        assertEquals(2, font.getCharMetrics().size());
        CharMetric b = font.getCharMetrics().get(1);
        // The CH line gives its code in hex, so 42 is read as 0x42 (66), not as decimal 42.
        assertEquals(0x42, b.getCharacterCode());
        // The width is looked up by the glyph name B and comes from that line's WX 500; the L C D
        // entry is the one ligature counted next.
        assertEquals(500f, font.getCharacterWidth("B"), 0f);
        assertEquals(1, b.getLigatures().size());
    }

    @Test
    public void rejectsUnknownKeysAndBadMetrics() {
        // In order, the failing inputs are an unknown header key, a first line that is not
        // StartFontMetrics, a metric with no ; between C 65 and WX, and a non-numeric character
        // code.
        assertThrows(IOException.class, () -> parse("StartFontMetrics 4.1\nBogus 1\nEndFontMetrics\n"));
        assertThrows(IOException.class, () -> parse("Hello 4.1\n"));
        assertThrows(IOException.class,
                () -> parse("StartFontMetrics 4.1\nStartCharMetrics 1\nC 65 WX 600 ;\nEndCharMetrics\n"));
        assertThrows(IOException.class,
                () -> parse("StartFontMetrics 4.1\nStartCharMetrics 1\nC x ;\nEndCharMetrics\n"));
    }
}
