/*
 * Suspends until the connection's phase flow emits Connected, then returns true.
 */
package com.weldenor.trading.ib.tws.api

import kotlinx.coroutines.flow.first

internal class ConnectedWaiter(private val con: TwsLiveConnection) {
  suspend fun await(): Boolean {
    con.phase.first { ConnectedPhaseCheck.matches(it) }
    return true
  }
}
