/*
 * Checks that a two-leg put spread becomes the expected link and that openLegsFromLink turns the
 * link back into the same legs. It also checks that an HTML page without strategy data makes
 * SharedStrategyParser throw IllegalArgumentException.
 */
package com.weldenor.trading.optionstrat

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.optionstrat.http.SharedStrategyParser
import com.weldenor.trading.optionstrat.url.OptionStratUrlBuilder
import com.weldenor.trading.optionstrat.url.OsOptionLeg
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class OptionStratLinkTest {
    private val spy = Stock("SPY")
    private val expiry = LocalDate(2025, 9, 19)
    private val longPut = Option(spy, expiry, XBigNum("500"), Right.PUT)
    private val shortPut = Option(spy, expiry, XBigNum("510"), Right.PUT)

    @Test
    fun `builds the link of a bull put spread and reads its legs back`() = runTest {
        // The short leg is added first, with quantity -1 and price 4.2. The expected link and the
        // parsed list still put the long leg first, and the long leg has no price part.
        val url = OptionStratUrlBuilder()
            .addLeg(shortPut, XBigNum("-1"), XBigNum("4.2"))
            .addLeg(longPut, XBigNum("1"))
            .buildUrl()

        assertEquals("https://optionstrat.com/build/bull-put-spread/SPY/.SPY250919P500,-.SPY250919P510@4.2", url)
        assertEquals(
            listOf(OsOptionLeg(longPut, XBigNum("1")), OsOptionLeg(shortPut, XBigNum("-1"), XBigNum("4.2"))),
            openLegsFromLink(url),
        )
    }

    @Test
    fun `rejects a shared strategy page without strategy data`() {
        assertFailsWith<IllegalArgumentException> {
            SharedStrategyParser.parse("<html><body>Not found</body></html>")
        }
    }
}
