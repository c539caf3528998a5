/*
 * Predicate that is true only for the Connected connection phase.
 */
package com.weldenor.trading.ib.tws.api

internal object ConnectedPhaseCheck {
  fun matches(it: ConnectionPhase): Boolean = it == ConnectionPhase.Connected
}
