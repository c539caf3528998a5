package com.weldenor.trading.lot.relay.ports

/**
 * Outcome of a policy decision: allowed, or denied with an optional message.
 */
sealed interface PolicyDecision {
    data object Allow : PolicyDecision
    /**
     * Deny carries no message when msg is null.
     */
    data class Deny(val msg: String? = null) : PolicyDecision
}
