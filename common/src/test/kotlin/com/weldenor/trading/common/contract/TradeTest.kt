/*
 * Checks how Trade derives realized profit from executions and which positions remain open.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.toXBigNum
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant

class TradeTest {

    private val time = Instant.parse("2024-01-02T15:00:00Z")
    /**
     * Builds one execution at a fixed time with a signed size: positive buys, negative sells.
     */
    private fun fill(contract: Contract, size: Int, price: Int) =
        Execution(contract, time, size.toXBigNum(), price.toXBigNum(), 0.toXBigNum())

    @Test
    fun `two partial closes realize the profit of each closed part`() {
        val aapl = Stock("AAPL")
        // Bought 10 at 100, sold 4 at 110 (+40) and 6 at 120 (+120).
        val trade = Trade(listOf(fill(aapl, 10, 100), fill(aapl, -4, 110), fill(aapl, -6, 120)))
        assertEquals(160.toXBigNum(), trade.realizedProfit)
    }

    @Test
    fun `the average price of a position ignores the profit of other contracts`() {
        val aapl = Stock("AAPL")
        val msft = Stock("MSFT")
        // AAPL is bought and sold 10 each, so it is flat and must yield no position.
        val trade = Trade(listOf(fill(aapl, 10, 100), fill(aapl, -10, 110), fill(msft, 10, 50)))
        // single() fails if the flat AAPL left a position behind.
        val position = trade.positions.single()
        assertEquals(msft, position.contract)
        // MSFT's average stays at its 50 entry price, untouched by AAPL's +100 profit.
        assertEquals(50.toXBigNum(), position.averagePrice)
    }
}
