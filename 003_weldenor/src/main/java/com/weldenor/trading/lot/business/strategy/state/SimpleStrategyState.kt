package com.weldenor.trading.lot.business.strategy.state

/**
 * UI slice for a strategy that only reports its status, a message and an
 * optional order preview.
 */
data class SimpleStrategyState(
    val status: StrategyStatus = StrategyStatus.Idle,
    val message: StrategyMessage? = null,
    val orderPreview: OrderPreview? = null,
)
