/*
 * Holds the inputs for a profit-and-loss chart of a position made of an underlying holding plus
 * option legs, and evaluates that position's P&L at any instant and underlying price.
 * getExpectedPnL adds a linear stock term to the sum over legs of quantity times current value
 * minus entry premium. A leg at or past expiration is valued at its payoff, and otherwise by
 * getPriceByBlackScholes with volatility plus volatilityShift. The init checks ensure that the
 * entry prices and strikes used there are present and positive.
 */
package com.weldenor.trading.lot.app.plot

import com.weldenor.trading.common.now
import com.weldenor.trading.common.preisCall
import com.weldenor.trading.common.preisPut
import com.weldenor.trading.common.yearsBetween
import com.weldenor.trading.common.contract.Right
import kotlin.time.Instant

data class PnLDiagramData(
    val xScale: Double = 0.05,
    val volatility: Double = 0.20,
    val volatilityShift: Double = 0.0,
    val interestRate: Double = 0.05,
    val currentTime: Instant = now(),
    val underlyingPrice: Double? = null,
    val underlyingEntryPrice: Double? = null,
    val underlyingQuantity: Double = 0.0,
    val options: List<OptionLeg> = emptyList(),
    val currency: String? = null
) {

    init {
        require(interestRate > 0.0)
        // An entry price is required only when a stock quantity is held, and this is what lets
        // getExpectedPnL use the non-null assertion.
        require(
            underlyingQuantity == 0.0 ||
                    underlyingEntryPrice != null && underlyingEntryPrice > 0.0
        )
        require(options.all { it.entryPrice > 0.0 })
        require(options.all { it.strike > 0.0 })
    }

    data class OptionLeg(
        val strike: Double,
        val right: Right,
        val expiration: Instant,
        val quantity: Double,
        val entryPrice: Double,
        val currentPrice: Double?
    ) {

        /**
         * Dispatches on the leg's right to preisCall or preisPut, passing the strike as the last
         * argument; timeToExpiry is in the units returned by yearsBetween.
         */
        fun getPriceByBlackScholes(
            underlyingPrice: Double,
            interestRate: Double,
            volatility: Double,
            timeToExpiry: Double
        ) = when (right) {
            Right.CALL -> preisCall(underlyingPrice, interestRate, volatility, timeToExpiry, strike)
            Right.PUT -> preisPut(underlyingPrice, interestRate, volatility, timeToExpiry, strike)
        }
    }

    /**
     * Both expiration bounds are null when there are no option legs.
     */
    val latestExpiration: Instant?
        get() = options.maxOfOrNull { it.expiration }

    val firstExpiration: Instant?
        get() = options.minOfOrNull { it.expiration }

    fun getExpectedPnL(instant: Instant, underlyingPrice: Double): Double {
        // Stock P&L: linear
        val stockPnL = when {
            underlyingQuantity == 0.0 -> 0.0
            else -> {
                // Non-null whenever the quantity is non-zero, as checked in init.
                val stockEntryPrice = underlyingEntryPrice!!
                (underlyingPrice - stockEntryPrice) * underlyingQuantity
            }
        }

        // Option P&L: option value at the given instant minus premium
        val optionsPnL = options.fold(0.0) { acc, leg ->
            val timeToExpiry = yearsBetween(instant, leg.expiration)
            // At or after expiration the leg is worth its payoff: with strike 100 and underlying
            // 110, a call gives 10 and a put gives 0.
            val optionValue = if (timeToExpiry <= 0.0) {
                // option expired
                when (leg.right) {
                    Right.CALL -> maxOf(0.0, underlyingPrice - leg.strike)
                    Right.PUT -> maxOf(0.0, leg.strike - underlyingPrice)
                }
            } else {
                // The shift is added to the base volatility here, so a base of 0.20 with a shift
                // of 0.05 is priced at 0.25.
                leg.getPriceByBlackScholes(
                    underlyingPrice = underlyingPrice,
                    interestRate = interestRate,
                    timeToExpiry = timeToExpiry,
                    volatility = volatility + volatilityShift
                )
            }
            // The sign of quantity makes a leg long or short: quantity -2, value 3 and entry 5
            // give -2 * (3 - 5) = +4.
            acc + leg.quantity * (optionValue - leg.entryPrice)
        }

        return stockPnL + optionsPnL
    }
}
