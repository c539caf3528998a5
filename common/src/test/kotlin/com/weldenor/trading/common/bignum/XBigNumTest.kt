/*
 * Checks XBigNum's exact decimal arithmetic, its rounding to whole numbers and to steps, and that
 * malformed text is refused.
 */
package com.weldenor.trading.common.bignum

import com.weldenor.trading.common.toXBigNum
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class XBigNumTest {

    @Test
    fun `decimal arithmetic is exact and division keeps 20 digits`() {
        // Going through toXBigNum, 0.1 + 0.2 must equal exactly 0.3.
        assertEquals(XBigNum("0.3"), 0.1.toXBigNum() + 0.2.toXBigNum())
        assertEquals("0.125", (XBigNum(1) / XBigNum(8)).toString())
        assertEquals("0.33333333333333333333", (XBigNum(1) / XBigNum(3)).toString())
        // Values equal apart from trailing zeros must share a hash code.
        assertEquals(XBigNum("1.50").hashCode(), XBigNum("1.5").hashCode())
        // Exponent notation is printed as a plain decimal.
        assertEquals("0.02", XBigNum("2E-2").toString())
    }

    @Test
    fun `rounds to the nearest multiple of a step, exact halves down`() {
        // An exact half rounds down (2.5 to 2), but anything above it rounds up (2.51 to 3).
        assertEquals(XBigNum(2), XBigNum("2.5").round())
        assertEquals(XBigNum(3), XBigNum("2.51").round())
        // With step 0.05, 1.234 floors to 1.20 and ceils to 1.25.
        assertEquals(XBigNum("1.20"), XBigNum("1.234").floor(XBigNum("0.05")))
        assertEquals(XBigNum("1.25"), XBigNum("1.234").ceil(XBigNum("0.05")))
        // Flooring a negative value moves away from zero: -1.234 becomes -1.25.
        assertEquals(XBigNum("-1.25"), XBigNum("-1.234").floor(XBigNum("0.05")))
    }

    @Test
    fun `text that is no number is refused`() {
        assertFailsWith<IllegalArgumentException> { XBigNum("1.2.3") }
    }
}
