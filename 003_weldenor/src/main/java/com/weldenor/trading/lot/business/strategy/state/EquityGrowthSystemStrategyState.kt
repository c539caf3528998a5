/*
 * Immutable strategy snapshot: a status, a message and per-order results, idle and empty by
 * default.
 */
package com.weldenor.trading.lot.business.strategy.state

data class EquityGrowthSystemStrategyState(
    val status: StrategyStatus = StrategyStatus.Idle,
    val message: String = "",
    val orderResults: List<TitanOrderResult> = emptyList(),
)
