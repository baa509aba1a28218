/*
 * Pins the results of d_2's helpers on fixed inputs, including a NaN that must come back as NaN,
 * an inverted bound pair that must throw IllegalArgumentException, and a half-open sequence that
 * must be empty when its end is Int.MIN_VALUE.
 */
package evbetra.app.speakerlouder90

import j.v.d_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RangeHelpersTest {
    @Test
    fun clampsAsTheirCommentsState() {
        assertEquals(1f, d_2.a(0.5f, 1f), 0f)
        assertTrue(d_2.a(Float.NaN, 1f).isNaN())
        assertEquals(5, d_2.e(7, 5))
        assertEquals(3, d_2.e(3, 5))
        assertEquals(10, d_2.g(12, 0, 10))
        assertEquals(0, d_2.g(-3, 0, 10))
        assertEquals(4L, d_2.c(2L, 4L))
        assertEquals(2L, d_2.f(9L, 2L))
    }

    @Test(expected = IllegalArgumentException::class)
    fun invertedRangeThrows() {
        d_2.g(5, 10, 0)
    }

    @Test
    fun downToAndUntil() {
        assertEquals(listOf(3, 2, 1), d_2.h(3, 1).toList())
        assertEquals(listOf(1, 2), d_2.i(1, 3).toList())
        assertTrue(d_2.i(0, Int.MIN_VALUE).isEmpty())
    }
}
