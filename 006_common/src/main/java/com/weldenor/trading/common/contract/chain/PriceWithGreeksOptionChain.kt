/*
 * Holds an option chain whose strikes carry OptionPriceWithGreeks, together with the underlying's
 * price, synthetic price and interest rate, each with its own timestamp.
 */
package com.weldenor.trading.common.contract.chain

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Underlying
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

data class PriceWithGreeksOptionChain(
    override val underlying: Underlying,
    override val tradingClass: String,
    override val expiration: LocalDate,
    override val timestamp: Instant,
    val price: XBigNum?,
    val priceTimestamp: Instant?,
    val syntheticPrice: XBigNum?,
    val syntheticPriceTimestamp: Instant?,
    val interestRate: XBigNum?,
    val interestRateTimestamp: Instant?,
    override val strikes: List<Strike<OptionPriceWithGreeks>>,
) : OptionChain<OptionPriceWithGreeks> {
    /**
     * Returns a copy that differs only in timestamp, built with the generated data-class copy; the
     * strikes list is shared with the original, and the unchecked cast needs S to be this class or
     * a supertype.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <S : OptionChain<*>> copy(timestamp: Instant): S {
        return copy(
            underlying,
            tradingClass,
            expiration,
            timestamp,
            price,
            priceTimestamp,
            syntheticPrice,
            syntheticPriceTimestamp,
            interestRate,
            interestRateTimestamp,
            strikes
        ) as S
    }
}
