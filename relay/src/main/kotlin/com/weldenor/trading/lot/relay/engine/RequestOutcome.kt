package com.weldenor.trading.lot.relay.engine

import com.weldenor.trading.lot.relay.command.CommandResponse

/** Ergebnis einer Controller-Anfrage. */
sealed interface RequestOutcome {
    /** Der Host hat geantwortet (erfolgreich oder mit Fehler). */
    data class Response(val response: CommandResponse) : RequestOutcome

    /** Keine Antwort innerhalb der Frist. */
    data object Timeout : RequestOutcome

    /** Die Session ist geschlossen; [reason] wie in [CloseReason]. */
    data class SessionClosed(val reason: String?) : RequestOutcome
}
