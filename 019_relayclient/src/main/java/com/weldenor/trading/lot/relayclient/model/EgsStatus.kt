/*
 * Serializable status of the equity growth strategy: the shared status fields plus its results,
 * all of them optional except phase.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant

@kotlinx.serialization.Serializable
@kotlinx.serialization.SerialName("equityGrowthSystem")
public data class EgsStatus(
    override val phase: StrategyPhase,
    override val activeParams: StrategyParams? = null,
    override val since: Instant? = null,
    override val message: String? = null,
    override val messageText: RemoteText? = null,
    val results: List<EgsResult> = emptyList(),
) : RemoteStrategyStatus {
    /**
     * Has no backing field, so serialization skips it, and the id is always the fixed constant.
     */
    override val strategyId get() = EQUITY_GROWTH_SYSTEM_STRATEGY_ID
}
