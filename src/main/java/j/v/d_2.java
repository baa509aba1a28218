/*
 * Public entry point that forwards each call unchanged to the same-named method of the
 * package-private f_2. This gives code outside the package the clamping helpers and the int range
 * builders.
 */
package j.v;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

public final class d_2 extends f_2 {
    public static float a(float value, float minimumValue) {
        return f_2.a(value, minimumValue);
    }

    public static int b(int value, int minimumValue) {
        return f_2.b(value, minimumValue);
    }

    public static long c(long value, long minimumValue) {
        return f_2.c(value, minimumValue);
    }

    public static float d(float value, float maximumValue) {
        return f_2.d(value, maximumValue);
    }

    public static int e(int value, int maximumValue) {
        return f_2.e(value, maximumValue);
    }

    public static long f(long value, long maximumValue) {
        return f_2.f(value, maximumValue);
    }

    /**
     * Throws IllegalArgumentException when minimumValue exceeds maximumValue, as f_2.g does.
     */
    public static int g(int value, int minimumValue, int maximumValue) {
        return f_2.g(value, minimumValue, maximumValue);
    }

    public static IntProgression h(int start, int end) {
        return f_2.h(start, end);
    }

    public static IntRange i(int start, int end) {
        return f_2.i(start, end);
    }
}
