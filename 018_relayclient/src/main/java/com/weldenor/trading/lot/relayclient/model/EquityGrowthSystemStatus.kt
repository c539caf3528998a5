/*
 * Holds the Equity Growth System's strategy status, serialized under the name
 * "equityGrowthSystem"; optional fields, including the per-order results list, fall back to their
 * defaults when absent from input.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Remote strategy status of the Equity Growth System. [strategyId] is always
 * [EQUITY_GROWTH_SYSTEM_STRATEGY_ID].
 */
@Serializable
@SerialName("equityGrowthSystem")
public data class EquityGrowthSystemStatus(
    override val phase: StrategyPhase,
    override val activeParams: StrategyParams? = null,
    override val since: Instant? = null,
    override val message: String? = null,
    val results: List<EquityGrowthSystemResult> = emptyList(),
) : RemoteStrategyStatus {
    /**
     * A getter with no backing field, so strategyId is left out of the serialized form and always
     * returns the constant.
     */
    override val strategyId get() = EQUITY_GROWTH_SYSTEM_STRATEGY_ID
}
