package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import kotlin.time.Instant

/**
 * Sealed, so a `when` over OrderCondition is exhaustive except for Custom subclasses, which come
 * from outside and need an else or a Custom branch.
 */
sealed class OrderCondition {

    /**
     * Triggers when the reference price crosses above the
     * specified level.
     *
     * @property price Price level.
     * @property contract Reference contract used to compute
     * the trigger price, or `null`.
     */
    data class PriceAbove(
        val price: XBigNum,
        val contract: Contract? = null,
        val trigger: PriceTrigger = PriceTrigger.DEFAULT,
    ) : OrderCondition()

    /**
     * Triggers when the reference price crosses below the
     * specified level.
     *
     * @property price Price level.
     * @property contract Reference contract used to compute
     * the trigger price, or `null`.
     */
    data class PriceBelow(
        val price: XBigNum,
        val contract: Contract? = null,
        val trigger: PriceTrigger = PriceTrigger.DEFAULT,
    ) : OrderCondition()

    /**
     * Triggers when wall-clock time reaches the specified instant.
     */
    data class TimeAfter(val instant: Instant) : OrderCondition()

    /**
     * Condition on wall-clock time being before the specified instant.
     */
    data class TimeBefore(val instant: Instant) : OrderCondition()

    /**
     * Extension point for provider- or strategy-specific conditions.
     *
     * Implementations should remain immutable and metadata-only.
     */
    abstract class Custom : OrderCondition()

    /**
     * Left empty so callers can declare extension factories as OrderCondition.Companion members;
     * removing it breaks those declarations.
     */
    companion object
}
