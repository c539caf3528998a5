package com.weldenor.trading.ib.tws.api

/**
 * Ereignis auf einem Antwort-Stream.
 *
 * - [StreamEvent.Data] → Antwort-Daten
 * - [StreamEvent.PhaseChanged] → Änderung des Verbindungszustands
 */
sealed interface StreamEvent<out T> {
    /** Eigentliche Antwort-Daten des Requests. */
    data class Data<T>(val value: T) : StreamEvent<T>

    /** Verbindungszustand hat sich geändert. */
    data class PhaseChanged(val phase: ConnectionPhase) : StreamEvent<Nothing>
}
