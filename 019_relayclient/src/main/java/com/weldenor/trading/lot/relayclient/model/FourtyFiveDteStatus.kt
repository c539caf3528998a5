/*
 * Serializable status snapshot for the forty-five-DTE strategy, carrying its phase, optional
 * parameters and messages, checklist steps and a preconditions-ignored flag.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * In polymorphic JSON, the "fourtyFiveDte" serial name is the discriminator value that selects
 * this class.
 */
@Serializable @SerialName("fourtyFiveDte") @JsonClassDiscriminator("strategyId")
data class FourtyFiveDteStatus(
    override val phase: StrategyPhase,
    override val activeParams: StrategyParams? = null,
    override val since: Instant? = null,
    override val message: String? = null,
    override val messageText: RemoteText? = null,
    val steps: List<RemoteChecklistStep> = emptyList(),
    val preconditionsIgnored: Boolean = false,
) : RemoteStrategyStatus {
    /**
     * This getter has no backing field, so it is not serialized and always returns the constant.
     */
    override val strategyId get() = FOURTY_FIVE_DTE_STRATEGY_ID
}
