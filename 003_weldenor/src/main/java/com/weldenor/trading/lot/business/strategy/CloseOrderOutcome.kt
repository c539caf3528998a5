/*
 * Sealed set of five status-check results; only Rejected and Unexpected carry text detail, so
 * `when` over it needs no else branch.
 */
package com.weldenor.trading.lot.business.strategy

/**
 * Outcome of a close order's status check.
 */
sealed interface CloseOrderOutcome {
    data object Filled : CloseOrderOutcome
    /**
     * The reason is nullable, so a rejection may arrive without any explanation.
     */
    data class Rejected(val reason: String?) : CloseOrderOutcome
    data object NotFound : CloseOrderOutcome
    data object Cancelled : CloseOrderOutcome
    data class Unexpected(val state: String) : CloseOrderOutcome
}
