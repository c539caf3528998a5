package com.weldenor.trading.lot.relayclient.facade

import com.weldenor.trading.lot.relayclient.model.RemoteStrategyStatus
import com.weldenor.trading.lot.relayclient.model.ValidationError

/** Outcome of an activate/deactivate transition. */
sealed interface TransitionOutcome {
    /** The transition applied; [status] is the resulting status. */
    data class Applied(val status: RemoteStrategyStatus) : TransitionOutcome

    /** The strategy was already in the requested state. */
    data class AlreadyInTargetState(val status: RemoteStrategyStatus) : TransitionOutcome

    /** The transition was denied with [code] and an optional [msg]. */
    data class Denied(val code: String, val msg: String? = null) : TransitionOutcome

    /** The options were stale; [fieldErrors] lists the failing fields. */
    data class StaleOptions(val fieldErrors: List<ValidationError>) : TransitionOutcome

    /** The transition's fate is unknown; [lastStatus] is the last known status, if any. */
    data class Unknown(val lastStatus: RemoteStrategyStatus?) : TransitionOutcome
}
