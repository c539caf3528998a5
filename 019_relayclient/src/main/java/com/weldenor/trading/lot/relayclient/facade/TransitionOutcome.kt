package com.weldenor.trading.lot.relayclient.facade

import com.weldenor.trading.lot.relayclient.model.RemoteStrategyStatus
import com.weldenor.trading.lot.relayclient.model.RemoteText
import com.weldenor.trading.lot.relayclient.model.ValidationError

/**
 * Ergebnis einer Statuswechsel-Submission, sobald sich das Ergebnis zuordnen lässt.
 */
sealed interface TransitionOutcome {
    /** Der Wechsel wurde angewendet; [status] ist der resultierende Status. */
    data class Applied(val status: RemoteStrategyStatus) : TransitionOutcome

    /** Die Strategie war schon im Zielstatus. */
    data class AlreadyInTargetState(val status: RemoteStrategyStatus) : TransitionOutcome

    /** Der Bot hat den Wechsel verweigert. */
    data class Denied(val code: String, val msg: String? = null, val msgText: RemoteText? = null) : TransitionOutcome

    /** Die Optionen waren nicht mehr aktuell; [fieldErrors] enthält die Feldfehler. */
    data class StaleOptions(val fieldErrors: List<ValidationError>) : TransitionOutcome

    /**
     * Der Ausgang ist nicht eindeutig. [lastStatus] ist der zuletzt gemeldete Status
     * (null, solange noch keiner kam).
     */
    data class Unknown(val lastStatus: RemoteStrategyStatus?) : TransitionOutcome
}
