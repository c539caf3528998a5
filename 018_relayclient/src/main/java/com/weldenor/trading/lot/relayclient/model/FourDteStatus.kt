/*
 * Serializable status of the 4-DTE strategy, tagged "fourDte" under the "strategyId"
 * discriminator; it fills the shared RemoteStrategyStatus fields and adds the checklist steps,
 * which default to empty.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Laufender Status der 4-DTE-Strategie; [steps] ist die Checkliste.
 */
@Serializable
@SerialName("fourDte")
@JsonClassDiscriminator("strategyId")
data class FourDteStatus(
    override val phase: StrategyPhase,
    override val activeParams: StrategyParams? = null,
    override val since: Instant? = null,
    override val message: String? = null,
    val steps: List<RemoteChecklistStep> = emptyList(),
    val preconditionsIgnored: Boolean = false,
) : RemoteStrategyStatus {
    /**
     * Getter without a backing field, so it is not encoded as a property; the discriminator
     * carries the id in JSON instead.
     */
    override val strategyId: StrategyId
        get() = FOUR_DTE_STRATEGY_ID
}
