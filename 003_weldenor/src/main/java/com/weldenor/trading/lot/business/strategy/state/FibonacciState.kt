/*
 * Immutable Fibonacci strategy snapshot; it defaults to Idle status, with no message and no trade.
 */
package com.weldenor.trading.lot.business.strategy.state

import com.weldenor.trading.lot.business.strategy.FibonacciTrade

data class FibonacciState(
    val status: StrategyStatus = StrategyStatus.Idle,
    val message: StrategyMessage? = null,
    val trade: FibonacciTrade? = null
)
