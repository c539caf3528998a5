/*
 * Holds one snapshot of an option chain whose strikes carry OHLCV bars, serializable through
 * kotlinx.serialization. Besides the chain identity and snapshot time, it keeps an optional price,
 * synthetic price and interest rate, each paired with its own optional timestamp. A secondary
 * constructor builds it from a chain definition, and the timestamp-only copy returns it through
 * the generic OptionChain type.
 */
package com.weldenor.trading.common.contract.chain

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.OHLCV
import com.weldenor.trading.common.contract.OptionChainDef
import com.weldenor.trading.common.contract.Underlying
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class OHLCOptionChain(
    override val underlying: Underlying,
    override val tradingClass: String,
    @Contextual
    override val expiration: LocalDate,
    @Contextual
    override val timestamp: Instant,

    @Contextual
    val price: XBigNum?,
    @Contextual
    val priceTimestamp: Instant?,

    @Contextual
    val syntheticPrice: XBigNum?,
    @Contextual
    val syntheticPriceTimestamp: Instant?,

    @Contextual
    val interestRate: XBigNum?,
    @Contextual
    val interestRateTimestamp: Instant?,

    override val strikes: List<Strike<OHLCV>>
) : OptionChain<OHLCV> {
    /**
     * Takes the underlying, trading class and expiration from the definition and passes every
     * other argument unchanged to the primary constructor.
     */
    constructor(
        chainDef: OptionChainDef,
        timestamp: Instant,
        price: XBigNum?,
        priceTimestamp: Instant?,
        syntheticPrice: XBigNum?,
        syntheticPriceTimestamp: Instant?,
        interestRate: XBigNum?,
        interestRateTimestamp: Instant?,
        strikes: List<Strike<OHLCV>>
    ) : this(
        chainDef.underlying,
        chainDef.tradingClass,
        chainDef.expiration,
        timestamp,
        price,
        priceTimestamp,
        syntheticPrice,
        syntheticPriceTimestamp,
        interestRate,
        interestRateTimestamp,
        strikes
    )

    // Same chain with only the snapshot timestamp replaced
    @Suppress("UNCHECKED_CAST")
    override fun <T : OptionChain<*>> copy(timestamp: Instant): T =
        copy(timestamp = timestamp, price = price) as T
}
