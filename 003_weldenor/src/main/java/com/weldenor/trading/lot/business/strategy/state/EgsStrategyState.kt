/*
 * Immutable EGS strategy snapshot; it defaults to Idle status, no message and no order results.
 */
package com.weldenor.trading.lot.business.strategy.state

data class EgsStrategyState(
    val status: StrategyStatus = StrategyStatus.Idle,
    val message: StrategyMessage? = null,
    val orderResults: List<EgsOrderResult> = emptyList()
)
