/*
 * Collects the socket's event flow through an EventForwarder and turns any non-cancellation
 * failure into a death signal carrying the exception message.
 */
package com.weldenor.trading.ib.tws.api

import java.util.concurrent.atomic.AtomicReference

import kotlin.time.TimeSource

import kotlinx.coroutines.CompletableDeferred

/** Forwarder: Events → [TwsLiveConnection.events], 10159 → BrokerDisconnected.
 *  Endet er mit einer Exception, wird der Tod signalisiert. */
internal class EventForwardLoop(
  private val con: TwsSocketConnection,
  private val death: CompletableDeferred<String>,
  private val lastResponseAt: AtomicReference<TimeSource.Monotonic.ValueTimeMark>,
  private val owner: TwsLiveConnection,
) {
  suspend fun run() {
    try {
      con.events.collect(EventForwarder(lastResponseAt, owner, death))
    } catch (e: Throwable) {
      // Cancellation is rethrown so that stopping the coroutine is not reported as connection
      // death.
      if (e is kotlinx.coroutines.CancellationException) throw e
      death.complete("Forwarder-Ausnahme: ${e.message}")
    }
  }
}
