package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.onEach

/**
 * Reader-Schleife: liest fortlaufend das TWS-Protokoll, dekodiert Antworten und
 * verteilt sie auf den gemeinsamen [events]-Kanal. Endet das Lesen, wird [terminal]
 * abgeschlossen und ein Fehlerereignis auf [events] zugestellt.
 *
 * Meldet TWS den Verlust der Abos (1101), folgt auf die Antwort zusätzlich eine
 * [TwsSubscriptionsLostException].
 */
internal suspend fun TwsSocketConnection.readResponses(
    steamFromTws: TwsInputStream,
    terminal: CompletableDeferred<Throwable>,
    events: MutableSharedFlow<Result<TwsResponse>>,
) {
    var cause: Throwable? = null
    try {
        // Requires state to be set before reading starts; a null state throws here and ends the
        // reader at once.
        toResponseFlow(steamFromTws, state!!)
            .onEach { recordBrokerLink(it) }
            .collect { response ->
            events.emit(Result.success(response))
            // The success event is emitted first, so subscribers get the 1101 response itself
            // before the loss failure.
            if (response.isSubscriptionsLost()) {
                TwsSocketConnection.logger.warn { "TWS meldet 1101 (IB-Verbindung wiederhergestellt, Daten verloren): laufende Abos enden" }
                events.emit(Result.failure(TwsSubscriptionsLostException()))
            }
        }
    } catch (e: Throwable) {
        cause = e
        // Abbruch weiterreichen, damit die Coroutine ordnungsgemäß beendet wird
        if (e is CancellationException) throw e
    } finally {
        // Cancellation is rethrown above and is not logged; every end still yields one disconnect
        // exception.
        if (cause != null && cause !is CancellationException) {
            TwsSocketConnection.logger.debug(cause) { "TWS-Reader beendet durch ${cause::class.simpleName}: ${cause.message}" }
        }
        // With no cause the stream simply ran out, and the message falls back to "Strom zu Ende".
        val end = TwsDisconnectedException(
            message = "TWS-Verbindung beendet: ${cause?.message ?: "Strom zu Ende"}",
            cause = cause,
        )
        terminal.complete(end)
        // Completed before emitting, so any subscriber woken by the failure event already sees the
        // terminal cause.
        if (!events.tryEmit(Result.failure(end))) {
            TwsSocketConnection.logger.debug { "Fehler-Event passt nicht mehr in den Puffer; Abonnenten enden über den terminalen Zustand" }
        }
    }
}
