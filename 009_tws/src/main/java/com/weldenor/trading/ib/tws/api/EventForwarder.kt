/*
 * Handles each result from the socket event stream: a failure completes the death signal and skips
 * that value, while a success refreshes the last-response time mark, is re-emitted on the owner's
 * events, and may trigger global-code handling or a switch to BrokerDisconnected.
 */
package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse

import java.util.concurrent.atomic.AtomicReference

import kotlin.Result
import kotlin.time.TimeSource

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector

internal class EventForwarder(
  private val lastResponseAt: AtomicReference<TimeSource.Monotonic.ValueTimeMark>,
  private val owner: TwsLiveConnection,
  private val death: CompletableDeferred<String>,
) : FlowCollector<Result<TwsResponse>> {
  override suspend fun emit(value: Result<TwsResponse>) {
    // Only the first completion of the deferred takes effect, so later stream failures leave the
    // original death message in place.
    value.exceptionOrNull()?.let {
      death.complete("Stream-Fehler: ${it.message}")
      return
    }
    value.getOrThrow().also { event ->
      lastResponseAt.set(TimeSource.Monotonic.markNow())
      owner.events.emit(value)
      if (event is ErrorMessageResponse && event.requestId == -1) {
        // Globaler Code (requestId == -1)
        owner.handleGlobalCode(event.errorCode)
      }
    }
    // Global handling runs first, so a broker-link-dead code with requestId -1 reaches
    // handleGlobalCode before any phase change.
    if (
      value.getOrThrow() is ErrorMessageResponse &&
        (value.getOrThrow() as ErrorMessageResponse).errorCode != null &&
        (value.getOrThrow() as ErrorMessageResponse).errorCode ==
          owner.BROKER_LINK_DEAD_CODE
    ) {
      // IB-Verbindung der TWS weg: nur aus Connected heraus eskalieren.
      if (owner.phase.value == ConnectionPhase.Connected) {
        TwsLiveConnection.logger.warn {
          "TWS meldet 10159 (Error sending message to a CCP) \u2014 IB-Verbindung der TWS gilt als verloren"
        }
        owner.setPhase(ConnectionPhase.BrokerDisconnected)
      }
    }
  }
}
