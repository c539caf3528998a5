package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.IPriceManager
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.OptionGreeks
import com.weldenor.trading.common.contract.PriceSource
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.toXBigNum

import java.lang.reflect.Proxy

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate

/** Strike choice by delta: the put whose live delta is nearest the target wins; closed-session greeks do not count. */
class FindOptionByDeltaTest {

    private val spy = Stock("SPY")
    private fun put(strike: Int) = Option(spy, LocalDate(2026, 3, 20), strike.toXBigNum(), Right.PUT)

    /**
     * Only delta and source are set, and every other greek is null.
     */
    private fun greeks(delta: Double, source: PriceSource = PriceSource.LIVE) = OptionGreeks(
        null, null, null, delta.toXBigNum(), null, null, null, null, null, null, source,
    )

    /** A price manager that only serves greeks, from [deltas]. */
    private fun prices(deltas: Map<Option, OptionGreeks>): IPriceManager =
        Proxy.newProxyInstance(IPriceManager::class.java.classLoader, arrayOf(IPriceManager::class.java)) { _, method, args ->
            when (method.name) {
                "getOptionGreeksFlow" -> {
                    val greeks = deltas.getValue(args[0] as Option)
                    // A live subscription: one tick, then it stays open like a broker feed.
                    flow<OptionGreeks> { emit(greeks); awaitCancellation() }
                }
                "hashCode" -> System.identityHashCode(this)
                "equals" -> false
                "toString" -> "test prices"
                else -> throw UnsupportedOperationException(method.name)
            }
        } as IPriceManager

    @Test
    fun `picks the strike whose delta is closest to the target`() = runBlocking {
        val candidates = listOf(put(480), put(490), put(500), put(510))
        val deltas = mapOf(
            candidates[0] to greeks(-0.12),
            candidates[1] to greeks(-0.21),
            candidates[2] to greeks(-0.34),
            // Closest to -0.25 by value, but from a closed session: not a rating.
            candidates[3] to greeks(-0.25, PriceSource.CLOSED),
        )
        // The target is -0.225 and the range is -0.25..-0.20. Only 490 at -0.21 is live and in
        // range, 0.015 from the target, while -0.12 and -0.34 fall outside. The flows never
        // complete, so the pick rests on the settle time and the timeout.
        val result = findOptionByDelta(prices(deltas), candidates, -0.225, -0.25..-0.20, settle = 300.milliseconds, timeout = 5.seconds)
        assertEquals(put(490), result?.best)
    }
}
