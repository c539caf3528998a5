package com.weldenor.trading.lot.business.strategy.state

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option

/**
 * Magic Mahomes Strategy state
 */
data class MMSState(
    val status: StrategyStatus = StrategyStatus.Idle,
    val message: StrategyMessage? = null,

    /** Latest SPX price */
    val spxPrice: XBigNum? = null,

    /** Option chain puts */
    val puts: List<Option> = emptyList(),

    /** Option chain calls */
    val calls: List<Option> = emptyList(),

    /** Current long strike info */
    val longStrike: StrikeInfo? = null,

    /** Current short strike info */
    val shortStrike: StrikeInfo? = null,

    /** Whether the long strike is still valid */
    val longStrikeValid: Boolean = true,

    /** Whether the short strike is still valid */
    val shortStrikeValid: Boolean = true,

    /** Whether a long strike target has been requested */
    val longTargetRequested: Boolean = false,

    /** Current price index, if known */
    val priceIndex: Double? = null,
)
