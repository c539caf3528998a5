/*
 * Option values are computed from a spot price and interest rate fixed per instance, both
 * converted to Double before use. The class gives the intrinsic payoff at expiration, a price for
 * a given volatility and time through preisCall or preisPut, and implied volatility through vola.
 * The Instant overload chains the last two.
 */
package com.weldenor.trading.common

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Right
import kotlin.math.max
import kotlin.time.Instant

class BlackScholes(val zinssatz: XBigNum, val underlyingPrice: XBigNum) {


    /**
     * This is intrinsic value only: spot 105 and strike 100 give 5 for a call and 0 for a put.
     */
    fun getPriceAtExpiration(option: Option): Double {
        return when (option.right){
            Right.CALL -> max(underlyingPrice.toDouble() - option.strike.toDouble(), 0.0)
            Right.PUT -> max(option.strike.toDouble() - underlyingPrice.toDouble(), 0.0)
        }
    }

    // prognose von black scholes ist also praktisch: assume eine ziel-iv, um in in was zu erhalten
    // mit den daten, den spot, usw von jetzt
    fun getPriceInFuture(option: Option, vola: Double, laufzeit: Double): Double {
        return when (option.right) {
            Right.CALL -> preisCall(
                underlyingPrice.toDouble(),
                zinssatz.toDouble(),
                vola,
                laufzeit,
                option.strike.toDouble(),
            )
            Right.PUT -> preisPut(
                underlyingPrice.toDouble(),
                zinssatz.toDouble(),
                vola,
                laufzeit,
                option.strike.toDouble(),
            )
        }
    }

    /**
     * Volatility is assumed to stay as implied today: vola uses the full time from now to
     * expiration, and the price uses only the shorter time left from future to expiration.
     */
    fun getPriceInFuture(option: Option, optionPriceNow: Double, future: Instant): Double {
        val restlaufzeit =
            yearsBetween(future, option.expirationTimestamp)
        // Rejects a target instant before the current time, since the time until it would be
        // negative.
        require(yearsBetween(now(), future) >= 0.0) { "Future in the past: $future" }
        val vola = getIv(option, optionPriceNow)
        return getPriceInFuture(option, vola, restlaufzeit)
    }

    fun getIv(option: Option, optionPrice: Double, restlaufzeit: Double): Double {
        return vola(
            underlyingPrice.toDouble(),
            option.strike.toDouble(),
            zinssatz.toDouble(),
            optionPrice,
            restlaufzeit,
            option.right
        )
    }

    fun getIv(option: Option, optionPrice: Double): Double {
        // The time to expiration is measured from the current instant, unlike the overload above,
        // which takes it from the caller.
        val restlaufzeit = yearsBetween(now(), option.expirationTimestamp)

        return vola(
            underlyingPrice.toDouble(),
            option.strike.toDouble(),
            zinssatz.toDouble(),
            optionPrice,
            restlaufzeit,
            option.right
        )
    }
}
