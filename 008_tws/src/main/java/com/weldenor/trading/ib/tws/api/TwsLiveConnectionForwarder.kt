/*
 * Collects decoded TWS results and routes each one onto the live connection. A failure caused by
 * lost subscriptions is re-emitted as an event, and the connection keeps running. Any other
 * failure completes the shared death signal with the error message. A success first stamps the
 * shared last-response time mark and is then re-emitted to the connection's events. An error
 * message with request id -1, or one carrying the broker-link-dead code, is also passed on to the
 * connection.
 */
package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse

import java.util.concurrent.atomic.AtomicReference

import kotlin.time.TimeSource

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Ein Stream- bzw. Decoder-Fehler erreicht uns als `Result.failure`.
 */
internal class TwsLiveConnectionForwarder(

    private val lastResponseAt: AtomicReference<TimeSource.Monotonic.ValueTimeMark>,

    private val connection: TwsLiveConnection,

    private val death: CompletableDeferred<String>
) : FlowCollector<Result<TwsResponse>> {

    override suspend fun emit(result: Result<TwsResponse>) {
        result.onFailure { e ->
            when (e) {
                // Subscriptions verloren: Signal auf dem Strom — die laufende
                // Verbindung lebt weiter.
                is TwsSubscriptionsLostException ->
                    (connection.events as MutableSharedFlow<Result<TwsResponse>>).emit(result)
                // Jeder andere Fehler beendet die Verbindung.
                else -> death.complete("Stream-Fehler: ${e.message}")
            }
            // Returning here keeps a failed result from reaching getOrThrow below, which would
            // rethrow its exception.
            return
        }
        val resp = result.getOrThrow()  // Success: liefert die Response, kein Throw
        lastResponseAt.set(TimeSource.Monotonic.markNow())
        (connection.events as MutableSharedFlow<Result<TwsResponse>>).emit(result)
        // Meldungen mit requestId -1 betreffen die ganze Verbindung.
        if (resp is ErrorMessageResponse && resp.requestId == -1) {
            connection.handleGlobalCode(resp.errorCode)
        }

        // Only the Connected phase moves to BrokerDisconnected, so this code leaves any other
        // phase unchanged.
        if (resp is ErrorMessageResponse && resp.errorCode == connection.BROKER_LINK_DEAD_CODE
            && connection.phase.value == ConnectionPhase.Connected
        ) {
            TwsLiveConnection.logger.warn { "TWS meldet 10159 (Error sending message to a CCP) — IB-Verbindung der TWS gilt als verloren" }
            connection.setPhase(ConnectionPhase.BrokerDisconnected)
        }
    };
}
