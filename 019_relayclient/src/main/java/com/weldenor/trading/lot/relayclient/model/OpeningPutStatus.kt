package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Strategy-specific live-status block for the [OPENING_PUT_STRATEGY_ID] strategy: an ordered checklist
 * of [steps] plus the decoded parameters of the active run in [activeParams].
 *
 * Only [phase] is required; every other field defaults.
 */
@Serializable
@SerialName("openingPut21")
public data class OpeningPutStatus(
    override val phase: StrategyPhase,
    /** The decoded parameters of the active run; null when absent. */
    override val activeParams: StrategyParams? = null,
    override val since: Instant? = null,
    /** Plain-text reason note. */
    override val message: String? = null,
    /** Reason note as localizable text. */
    override val messageText: RemoteText? = null,
    /** Ordered checklist of steps; empty by default. */
    val steps: List<RemoteChecklistStep> = emptyList(),
    /** Whether the active run entered with its preconditions ignored. */
    val preconditionsIgnored: Boolean = false,
) : RemoteStrategyStatus {
    /**
     * The getter has no backing field, so kotlinx.serialization neither writes nor reads it. Every
     * instance reports the same id whatever was decoded, and on the wire the type is told apart
     * only by the "openingPut21" serial name.
     */
    override val strategyId get() = OPENING_PUT_STRATEGY_ID
}
