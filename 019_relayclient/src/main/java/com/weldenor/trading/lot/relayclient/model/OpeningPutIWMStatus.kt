package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Status-Slice von `openingPutIWM`: gemeinsamer Zustand über [phase] + [activeParams] + [since],
 * dazu die Checkliste in [steps] und das Flag [preconditionsIgnored].
 */
@Serializable
@SerialName("openingPutIWM")
@JsonClassDiscriminator("strategyId")
data class OpeningPutIWMStatus(
    // Nur `phase` ist Pflicht; alle übrigen Felder haben Defaults, damit ein Wire-Objekt ohne sie
    // nicht abgewiesen wird.
    override val phase: StrategyPhase,
    override val activeParams: StrategyParams? = null,
    override val since: Instant? = null,
    override val message: String? = null,
    override val messageText: RemoteText? = null,
    /** Schritte der Checkliste (leer = keine übermittelt). */
    val steps: List<RemoteChecklistStep> = emptyList(),
    val preconditionsIgnored: Boolean = false,
) : RemoteStrategyStatus {

    /**
     * The ID is fixed in code, not a constructor field, so it is never read from or written to the
     * wire; the "strategyId" discriminator carries the type instead.
     */
    override val strategyId: StrategyId
        get() = OPENING_PUT_IWM_STRATEGY_ID
}
