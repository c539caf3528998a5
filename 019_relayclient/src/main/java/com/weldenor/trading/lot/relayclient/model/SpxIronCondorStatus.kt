/*
 * Holds a serializable status snapshot for the SPX iron condor strategy: the shared status fields
 * plus its checklist steps and whether preconditions were ignored.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * The serial name is the type discriminator when this is serialized polymorphically as a
 * RemoteStrategyStatus.
 */
@Serializable
@SerialName("spxIronCondor")
data class SpxIronCondorStatus(
    override val phase: StrategyPhase,
    override val activeParams: StrategyParams? = null,
    override val since: Instant? = null,
    override val message: String? = null,
    override val messageText: RemoteText? = null,
    val steps: List<RemoteChecklistStep> = emptyList(),
    val preconditionsIgnored: Boolean = false,
) : RemoteStrategyStatus {
    /**
     * A getter with no backing field, so it is not serialized and always returns the fixed
     * constant.
     */
    override val strategyId get() = SPX_IRON_CONDOR_STRATEGY_ID
}
