/*
 * Serializable status of the four-DTE strategy, tagged "fourDte" so polymorphic
 * RemoteStrategyStatus data decodes to this class; it adds checklist step progress and a
 * skipped-preconditions flag to the shared fields.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
@SerialName("fourDte")
data class FourDteStatus(
    override val phase: StrategyPhase,
    override val activeParams: StrategyParams? = null,
    override val since: Instant? = null,
    override val message: String? = null,
    override val messageText: RemoteText? = null,
    /** Fortschritt der einzelnen Checklisten-Schritte. */
    val steps: List<RemoteChecklistStep> = emptyList(),
    /** True, wenn das laufende Setup Vorbedingungen übergangen hat. */
    val preconditionsIgnored: Boolean = false,
) : RemoteStrategyStatus {
    /**
     * A getter-only property has no backing field, so it is not serialized and always returns
     * FOUR_DTE_STRATEGY_ID.
     */
    override val strategyId get() = FOUR_DTE_STRATEGY_ID
}
