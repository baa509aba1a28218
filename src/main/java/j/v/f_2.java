/*
 * Clamps numbers to a lower bound, an upper bound or both. It also builds int progressions with
 * Kotlin's range types.
 */
package j.v;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

class f_2 extends e_2 {
    /**
     * E.g. a(2.5f, 3f) gives 3f and a(4f, 3f) gives 4f; a NaN value is returned unchanged because
     * the comparison is false.
     */
    public static float a(float value, float minimumValue) {
        return value < minimumValue ? minimumValue : value;
    }

    public static int b(int value, int minimumValue) {
        return value < minimumValue ? minimumValue : value;
    }

    public static long c(long value, long minimumValue) {
        return value < minimumValue ? minimumValue : value;
    }

    /**
     * E.g. d(7f, 5f) gives 5f; as with a, a NaN value passes through.
     */
    public static float d(float value, float maximumValue) {
        return value > maximumValue ? maximumValue : value;
    }

    public static int e(int value, int maximumValue) {
        return value > maximumValue ? maximumValue : value;
    }

    public static long f(long value, long maximumValue) {
        return value > maximumValue ? maximumValue : value;
    }

    /**
     * E.g. g(15, 0, 10) gives 10 and g(-3, 0, 10) gives 0; a range with min greater than max
     * throws even when value would fit.
     */
    public static int g(int value, int minimumValue, int maximumValue) {
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + '.');
        } else if (value < minimumValue) {
            return minimumValue;
        } else {
            if (value > maximumValue) {
                return maximumValue;
            }
            return value;
        }
    }

    // Descending progression from start to end with a step of -1.
    public static IntProgression h(int start, int end) {
        // E.g. h(5, 2) yields 5, 4, 3, 2, while h(2, 5) is empty.
        return IntProgression.Companion.fromClosedRange(start, end, -1);
    }

    // Range from start up to, but not including, end; empty when nothing lies below end.
    public static IntRange i(int start, int end) {
        // An end of Integer.MIN_VALUE would wrap end - 1 around to Integer.MAX_VALUE, so that case
        // returns the empty range. E.g. i(0, 3) covers 0, 1 and 2.
        if (end <= Integer.MIN_VALUE) {
            return IntRange.Companion.getEMPTY();
        }
        return new IntRange(start, end - 1);
    }
}
