/*
 * Serializable strategy status whose JSON discriminator key "strategyId" carries the value
 * "fourtyFiveDte" in polymorphic encoding, adding checklist steps and a preconditions-ignored flag
 * to the shared status fields.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Status for the FourtyFiveDte strategy.
 */
@Serializable
@SerialName("fourtyFiveDte")
@JsonClassDiscriminator("strategyId")
data class FourtyFiveDteStatus(
    override val phase: StrategyPhase,
    override val activeParams: StrategyParams? = null,
    override val since: Instant? = null,
    override val message: String? = null,
    val steps: List<RemoteChecklistStep> = emptyList(),
    val preconditionsIgnored: Boolean = false,
) : RemoteStrategyStatus {
    /**
     * This getter has no backing field, so it is not a serialized property.
     */
    override val strategyId get() = FOURTY_FIVE_DTE_STRATEGY_ID
}
