/*
 * Unit tests for three helpers: DigitWriter's decimal output, either zero-padded or with trailing
 * zeros trimmed, ArrayMap's ordered key/value pairs, and Matrix3's multiplication, point mapping
 * and parsing from a six-number PDF array. Each test builds its inputs directly and compares the
 * results with hand-worked values.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSFloat;
import com.tom_roush.pdfbox.cos.COSInteger;
import com.tom_roush.pdfbox.cos.COSName;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public class UtilTest {

    /**
     * Writes the value into a 24-byte scratch buffer from offset 0, then decodes up to the
     * returned end offset as ASCII, so the string holds exactly the bytes written.
     */
    static String digits(long value, int maxDigits, boolean skip) {
        byte[] buffer = new byte[24];
        int end = DigitWriter.writeDigits(value, maxDigits, skip, buffer, 0);
        return new String(buffer, 0, end, StandardCharsets.US_ASCII);
    }

    @Test
    public void digitWriterPadsOrStopsAtTrailingZeros() {
        // Digits are written from the 10^maxDigits place down to 10^0, so 42 at maxDigits 3 comes
        // out as 0042. With skip true, 120 becomes 0120 and then drops its trailing zero to give
        // 012.
        assertEquals("0042", digits(42, 3, false));
        assertEquals("012", digits(120, 3, true));
        // Past Integer.MAX_VALUE the long loop runs first.
        assertEquals("12345678901", digits(12345678901L, 10, false));
        // 5,000,000,000 at maxDigits 9 fills the 10^9 to 10^0 places as 5000000000, and skip trims
        // all nine trailing zeros, which leaves 5.
        assertEquals("5", digits(5_000_000_000L, 9, true));
        // Powers above 10^9 stay in the long loop even when the value fits an int.
        assertEquals("0000000000042", digits(42, 12, false));
    }

    @Test
    public void arrayMapKeepsPairsInOrder() {
        // put returns the previous value, or null for a new key. Replacing a key keeps its first
        // position, so the first entry is still a, now holding 3.
        ArrayMap map = new ArrayMap();
        assertNull(map.put("a", 1));
        map.put("b", 2);
        assertEquals(1, map.put("a", 3));
        assertEquals(3, map.get("a"));
        assertEquals(2, map.size());
        Map.Entry first = (Map.Entry) map.entrySet().iterator().next();
        assertEquals("a", first.getKey());
        assertEquals(3, first.getValue());
        // remove returns the removed value, and afterwards both containsKey and get report the key
        // as absent.
        assertEquals(2, map.remove("b"));
        assertFalse(map.containsKey("b"));
        assertNull(map.get("b"));
        assertTrue(map.containsValue(3));
    }

    @Test
    public void matrixMultipliesFactorFirstAndFallsBackToIdentity() {
        // A translation by (10,5) is multiplied by a uniform scale of 2. Point (3,4) maps to
        // (3*2+10, 4*2+5) = (16,13), so the factor's scale applies before this matrix's
        // translation.
        Matrix3 matrix = new Matrix3(1, 0, 0, 1, 10, 5);
        matrix.multiply(new Matrix3(2, 0, 0, 2, 0, 0));
        PointF point = matrix.mapPoint(3, 4);
        assertEquals(16f, point.x, 0f);
        assertEquals(13f, point.y, 0f);

        COSArray array = new COSArray();
        for (int i = 1; i <= 6; i++) array.add(COSInteger.get(i));
        // A six-number array a b c d e f becomes the row-major 3x3 elements a b 0, c d 0, e f 1.
        assertArrayEquals(new float[] {1, 2, 0, 3, 4, 0, 5, 6, 1}, Matrix3.fromPdfArray(array).elements, 0f);
        Matrix3 identity = new Matrix3();
        // Three inputs are expected to give the identity: a name instead of an array, the array
        // with a COSFloat 1.5 at index 2, and a five-element array.
        assertEquals(identity, Matrix3.fromPdfArray(COSName.A));
        array.set(2, new COSFloat(1.5f));
        assertEquals(identity, Matrix3.fromPdfArray(array));
        // Dropping the last entry leaves five numbers, which falls back to the identity even after
        // index 2 holds an integer again.
        array.remove(5);
        array.set(2, COSInteger.get(3));
        assertEquals(identity, Matrix3.fromPdfArray(array));
    }
}
