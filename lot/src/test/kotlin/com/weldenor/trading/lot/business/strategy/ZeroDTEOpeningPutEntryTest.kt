/*
 * Tests ZeroDTEOpeningPut21Strategy's entry window and its put selection without any broker.
 * Proxies stand in for the price manager and the contract catalog. The catalog lists exactly the
 * puts in the given premium map and answers one tick size. The price manager answers each option's
 * price flow with that option's premium.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.contract.IContractCatalog
import com.weldenor.trading.common.contract.IPriceManager
import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.PriceIncrement
import com.weldenor.trading.common.contract.PriceSource
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.desk.ConnectionKey
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage

import java.lang.reflect.Proxy

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/** The 0DTE opening put: it enters only between 10:20 and 10:40 New York and sells the put whose premium is nearest 0.70 inside 0.55..0.85. */
class ZeroDTEOpeningPutEntryTest {

    private val spy = Stock("SPY")
    private val expiry = LocalDate(2026, 3, 2)
    private fun put(strike: Int) = Option(spy, expiry, strike.toXBigNum(), Right.PUT)

    /**
     * Each proxy answers only the methods the selection needs, plus hashCode, equals and toString.
     * Any other call throws UnsupportedOperationException naming the method.
     */
    private fun market(premiums: Map<Option, Double>): Market {
        val prices = Proxy.newProxyInstance(IPriceManager::class.java.classLoader, arrayOf(IPriceManager::class.java)) { _, method, args ->
            when (method.name) {
                "getOptionPriceFlow" -> {
                    // getValue throws if the strategy asks for the price of an option that the
                    // catalog did not list.
                    val price = MarketPrice(premiums.getValue(args[0] as Option).toXBigNum(), null, PriceSource.LIVE)
                    // The flow emits a single live price and then suspends until it is cancelled,
                    // like a live subscription. A consumer that waits for the flow to end would
                    // hang here; one that takes the first value goes on.
                    flow<MarketPrice> { emit(price); awaitCancellation() }
                }
                "hashCode" -> 1
                "equals" -> false
                "toString" -> "test prices"
                else -> throw UnsupportedOperationException(method.name)
            }
        } as IPriceManager
        val catalog = Proxy.newProxyInstance(IContractCatalog::class.java.classLoader, arrayOf(IContractCatalog::class.java)) { _, method, _ ->
            when (method.name) {
                "getOptions" -> premiums.keys.toList()
                "getTickSize" -> PriceIncrement.COMBO_001
                "hashCode" -> 2
                "equals" -> false
                "toString" -> "test catalog"
                else -> throw UnsupportedOperationException(method.name)
            }
        } as IContractCatalog
        return Market(ConnectionKey("test"), prices, catalog, healthy = true)
    }

    @Test
    fun `the entry window is 10-20 to 10-40 New York`() {
        val window = ZeroDTEOpeningPut21Strategy().validTimeNY
        assertTrue(LocalTime(10, 20) in window)
        assertTrue(LocalTime(10, 40) in window)
        assertFalse(LocalTime(10, 19) in window)
        // Both bounds are inclusive: 10:19 and 10:41 fall outside the window.
        assertFalse(LocalTime(10, 41) in window)
    }

    @Test
    fun `the put with the premium nearest the middle of the band is chosen`() = runBlocking {
        // Only 0.68 lies inside 0.55..0.85; 0.40 is below the band and 0.95 above it.
        val market = market(mapOf(put(560) to 0.40, put(565) to 0.68, put(570) to 0.95))
        // With spot at 580, every listed strike is an out-of-the-money put.
        val result = ZeroDTEOpeningPut21Strategy().findBestOption(market, expiry, 580.toXBigNum())
        assertEquals(put(565), (result as Outcome.Ok).value.option)
    }

    @Test
    fun `no put inside the premium band means no option`() = runBlocking {
        val market = market(mapOf(put(560) to 0.30, put(570) to 1.20))
        val result = ZeroDTEOpeningPut21Strategy().findBestOption(market, expiry, 580.toXBigNum())
        // The error carries the band's bounds as strings. Here 0.30 lies below the band and 1.20
        // above it.
        assertEquals(StrategyMessage.NoOptionInPriceRange("0.55", "0.85"), (result as Outcome.Err).error)
    }
}
