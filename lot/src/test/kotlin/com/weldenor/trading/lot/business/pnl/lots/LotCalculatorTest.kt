/*
 * Builds executions in memory and passes them to LotCalculator.calculate with an empty TradeDB,
 * USD as the target currency and a fixed FX lookup with no rates, so no database is involved. The
 * expected lots, quantities, P&L and commission shares are then checked, with amounts compared
 * through assertAmount.
 */
package com.weldenor.trading.lot.business.pnl.lots

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.TradeDB
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Instant

/** FIFO lots of one trade: a buy closed by two partial sells, commissions shared out by quantity. */
class LotCalculatorTest {

    /**
     * The second argument is added to a fixed epoch, which sets the time order of the executions.
     * With multiplier 1, P&L is the price difference times the quantity. Price and commission are
     * in USD, the same as the target currency passed to calculate.
     */
    private fun execution(second: Long, size: String, price: String, commission: String) = ExecutionDB().apply {
        timestamp = Instant.fromEpochSeconds(1_765_000_000L + second)
        symbol = "AAPL"
        this.size = XBigNum(size)
        multiplier = XBigNum.ONE
        setPrice(XBigNum(price))
        setCurrency("USD")
        setCommission(XBigNum(commission))
        setCommissionCurrency("USD")
    }

    /**
     * actual!! fails the test on a null amount. Equality is checked with compareTo returning 0,
     * not with equals.
     */
    private fun assertAmount(expected: String, actual: XBigNum?) =
        assertEquals(0, XBigNum(expected).compareTo(actual!!), "expected $expected, was $actual")

    @Test
    fun `a buy and two partial sells give two closed lots with their share of the commissions`() {
        val buy = execution(0, "10", "100", "1.0")
        val sell1 = execution(60, "-4", "110", "0.4")
        val sell2 = execution(120, "-6", "105", "0.9")

        // The input is out of order (sell2, buy, sell1), so the test expects calculate to match
        // the executions by time itself. The result is sorted by exit time, so first and second
        // are fixed.
        val lots = LotCalculator.calculate(TradeDB(), listOf(sell2, buy, sell1), "USD", FxLookup.fixed(emptyMap()))
            .sortedBy { it.exitTimestamp }

        assertEquals(2, lots.size)
        val (first, second) = lots
        assertEquals(listOf(buy, buy), lots.map { it.entryExecution })
        assertEquals(listOf(sell1, sell2), lots.map { it.exitExecution })
        // The sells of -4 and -6 use up the buy of 10 exactly, so no open lot remains, which fits
        // lots.size of 2.
        assertAmount("4", first.quantity)
        assertAmount("6", second.quantity)
        // (110 - 100) * 4 and (105 - 100) * 6
        assertAmount("40", first.pnl)
        assertAmount("30", second.pnl)
        // the buy's commission 1.0 is split 4:6, each sell's goes whole to its lot
        assertAmount("0.4", first.commissionEntry)
        assertAmount("0.6", second.commissionEntry)
        assertAmount("0.4", first.commissionExit)
        assertAmount("0.9", second.commissionExit)
        assertEquals("USD", first.currency)
    }

    @Test
    fun `a partial sell leaves the rest of the buy open`() {
        val buy = execution(0, "10", "100", "1.0")
        val sell = execution(60, "-4", "110", "0.4")

        val lots = LotCalculator.calculate(TradeDB(), listOf(buy, sell), "USD", FxLookup.fixed(emptyMap()))

        // single fails unless exactly one lot is open: 10 bought minus 4 sold leaves 6.
        val open = lots.single { it.isOpen }
        assertAmount("6", open.quantity)
        // An open lot has no exit execution, so its pnl is null, not zero.
        assertNull(open.pnl)
        assertNull(open.exitExecution)
        assertAmount("40", lots.single { !it.isOpen }.pnl)
    }
}
