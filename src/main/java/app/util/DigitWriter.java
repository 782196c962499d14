/*
 * Writes a non-negative value's decimal digits as ASCII bytes into buffer, from the 10^maxDigits
 * place down, and returns the offset after the last byte written. Places above 10^9, or a
 * remainder beyond int range, use long arithmetic; the rest use int arithmetic with the
 * precomputed power tables. With skipTrailingZeros, writing stops once the remainder is zero: 1200
 * with maxDigits 3 gives "12" instead of "1200".
 */
package app.util;

public abstract class DigitWriter {

    public static final int[] intPowersOfTen;
    public static final long[] longPowersOfTen;

    static {
        longPowersOfTen = new long[19];
        longPowersOfTen[0] = 1;
        for (int i = 1; i < longPowersOfTen.length; i++)
            longPowersOfTen[i] = longPowersOfTen[i - 1] * 10;
        intPowersOfTen = new int[10];
        intPowersOfTen[0] = 1;
        for (int i = 1; i < intPowersOfTen.length; i++)
            intPowersOfTen[i] = intPowersOfTen[i - 1] * 10;
    }

    public static int writeDigits(long value, int maxDigits, boolean skipTrailingZeros,
                                   byte[] buffer, int offset) {
        int digitLimit = maxDigits;
        long remaining = value;
        // The int loop below has powers for the last ten digits only (10^9 down to 10^0).
        while ((remaining > Integer.MAX_VALUE || digitLimit > 9) && (!skipTrailingZeros || remaining > 0L)) {
            long power = longPowersOfTen[digitLimit];
            long digit = remaining / power;
            remaining -= digit * power;
            buffer[offset] = (byte) (digit + '0');
            digitLimit--;
            offset++;
        }
        int intRemaining = (int) remaining;
        while (digitLimit >= 0 && (!skipTrailingZeros || intRemaining > 0)) {
            int intPower = intPowersOfTen[digitLimit];
            int digit = intRemaining / intPower;
            intRemaining -= digit * intPower;
            buffer[offset] = (byte) (digit + '0');
            digitLimit--;
            offset++;
        }
        return offset;
    }
}
