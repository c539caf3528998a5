package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * What is currently happening in the strategy.
 *
 * Discriminated by `"strategyId"` – polymorphic deserialization dispatches to the
 * correct concrete subtype.
 */

@Serializable
@JsonClassDiscriminator("strategyId")
sealed interface RemoteStrategyStatus {
    /**
     * Its JSON key is also the class discriminator, so its value selects the concrete subtype when
     * deserializing.
     */
    val strategyId: StrategyId
    val phase: StrategyPhase
    val activeParams: StrategyParams?
    val since: Instant?
    val message: String?

    /** Optional localized message (German and English). */
    val messageText: RemoteText?
}
