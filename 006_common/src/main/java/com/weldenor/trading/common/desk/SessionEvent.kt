/*
 * Defines a sealed set of session notifications, so a when over them needs no else branch.
 */
package com.weldenor.trading.common.desk

sealed interface SessionEvent {

    data class PhaseChanged constructor(public val from: SessionPhase, public val to: SessionPhase) : SessionEvent

    data class AccountsDiscovered constructor(public val accounts: List<SessionAccount>) : SessionEvent

    data class Failed constructor(public val failure: SessionPhase.Failed) : SessionEvent
}
