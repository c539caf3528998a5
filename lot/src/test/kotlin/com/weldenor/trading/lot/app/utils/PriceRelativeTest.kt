/*
 * Pins priceRelativeToPrice's sign rule with a 0.05 offset. A price of 100 becomes 105 when size
 * and price share a sign and 95 when they differ. Negative prices mirror this, and size 0 leaves
 * the price unchanged.
 */
package com.weldenor.trading.lot.app.utils

import kotlin.test.Test
import kotlin.test.assertEquals

class PriceRelativeTest {
    @Test
    fun `price moves away when size and price share a sign and towards zero otherwise`() {
        assertEquals(105.0, priceRelativeToPrice(2, 100.0, 0.05), 1e-9)
        assertEquals(95.0, priceRelativeToPrice(-2, 100.0, 0.05), 1e-9)
        assertEquals(-95.0, priceRelativeToPrice(2, -100.0, 0.05), 1e-9)
        assertEquals(-105.0, priceRelativeToPrice(-2, -100.0, 0.05), 1e-9)
        assertEquals(100.0, priceRelativeToPrice(0, 100.0, 0.05), 1e-9)
    }
}
