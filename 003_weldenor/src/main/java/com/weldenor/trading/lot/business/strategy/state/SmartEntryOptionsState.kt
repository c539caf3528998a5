package com.weldenor.trading.lot.business.strategy.state

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option

/**
 * Options-leg selection state for a SmartEntry strategy: the loaded option chain ([puts] / [calls]),
 * the underlying price and the chosen long and short strikes.
 */
data class SmartEntryOptionsState(
    val status: StrategyStatus = StrategyStatus.Idle,
    val message: StrategyMessage? = null,
    val optionChain: OptionChainStatus = OptionChainStatus.LOADING,
    val underlyingPrice: XBigNum? = null,
    val puts: List<Option> = emptyList(),
    val calls: List<Option> = emptyList(),
    val longPutStrike: StrikeInfo? = null,
    val longCallStrike: StrikeInfo? = null,
    val shortPutStrike: StrikeInfo? = null,
    val shortPutStrikeValid: Boolean = true,
    val shortCallStrike: StrikeInfo? = null,
    val shortCallStrikeValid: Boolean = true,

    ) {


}
