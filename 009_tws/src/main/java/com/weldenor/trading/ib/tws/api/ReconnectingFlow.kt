package com.weldenor.trading.ib.tws.api

import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

private val logger = KotlinLogging.logger {}


/** Wie [reconnectingFlow], aber jeder Wechsel der Verbindungsphase wird zusätzlich als eigenes [StreamEvent.PhaseChanged] ausgegeben. */
@Deprecated("Widerspricht dem Vertrag von IPriceManager (05.10.2026): Flows enden bei Verbindungsverlust, den Neuaufbau macht der Aufrufer über Connections.whileMarketHealthy. Nur noch für Direktnutzer der TwsLiveConnection außerhalb von Connections; entfällt mit deren Migration.")
fun <T>  reconnectingEventFlow(
    phase: StateFlow<ConnectionPhase>,
    rethrowIfStillConnected: Boolean = false,
    source: suspend () -> Flow<T>,
): Flow<StreamEvent<T>> =
    channelFlow {
        // Die reinkommende Phase immer durchreichen, AUCH wenn gerade keine Quelle läuft
        launch { phase.collect { send(StreamEvent.PhaseChanged(it)) } }
        // Connected and BrokerDisconnected both map to true, so distinctUntilChanged keeps a
        // switch between them from restarting a running source; collectLatest cancels the running source
        // whenever the flag flips.
        phase
            .map { p -> p == ConnectionPhase.Connected  ||  p == ConnectionPhase.BrokerDisconnected }
            .distinctUntilChanged()
            .collectLatest { canSubscribe ->
                if (!canSubscribe) return@collectLatest  // Stream ruht
                // restart starts true, so the source runs once each time the flag turns true. The
                // loop repeats only after a failure, never after a normal completion; a completed
                // source stays idle until the flag flips again.
                var restart = true
                while (restart) {
                    restart = false
                    try {
                        // Data goes through the channelFlow's channel, so a slow collector also
                        // suspends the source.
                        source().collect { send(StreamEvent.Data(it)) }
                    } catch (e: CancellationException) {
                        // Must be rethrown before the Throwable branch, or the cancellation from
                        // collectLatest or the collector would be swallowed and the old source keep
                        // running.
                        throw e  // Abbruch von außen, z.B. der collectLatest-Reset
                    } catch (e: Throwable) {
                        // The short wait lets the phase leave Connected if the failure was caused by a
                        // connection loss, so that case is logged instead of thrown.
                        if (rethrowIfStillConnected) delay(250.milliseconds)
                        // War die Verbindung noch oben als die Quelle gestorben ist? Nur dann den tatsächlichen Fehler durchreichen.
                        // Sonst nur loggen; der nächste Wechsel der Phase startet die Quelle neu.
                        if (rethrowIfStillConnected  &&  phase.value == ConnectionPhase.Connected) {
                            // Throwing here fails the whole channelFlow, including the phase
                            // forwarding, so nothing restarts afterwards.
                            throw e
                        } else {
                            logger.debug { "Subscription gestorben, warte auf Reconnect: ${e.message}" }
                            val failedIn = phase.value
                            // Suspends until the phase differs from the one seen at the failure;
                            // the source stays stopped meanwhile.
                            val next = phase.first { it != failedIn }
                            // A move between Connected and BrokerDisconnected keeps the flag true,
                            // so collectLatest would not restart the source; this loop does. If
                            // the next phase cannot subscribe, the block ends and collectLatest
                            // starts afresh when the flag turns true again.
                            restart = next == ConnectionPhase.Connected  ||  next == ConnectionPhase.BrokerDisconnected
                        }
                    }
                }
            }
    }

/**
 * Same behaviour as reconnectingEventFlow, but phase events are dropped and only data values are
 * emitted.
 */
@Deprecated("Widerspricht dem Vertrag von IPriceManager (05.10.2026): Flows enden bei Verbindungsverlust, den Neuaufbau macht der Aufrufer über Connections.whileMarketHealthy. Nur noch für Direktnutzer der TwsLiveConnection außerhalb von Connections; entfällt mit deren Migration.")
fun <T>  reconnectingFlow(
    phase: StateFlow<ConnectionPhase>,
    rethrowIfStillConnected: Boolean = false,
    source: suspend () -> Flow<T>,
): Flow<T> =
    reconnectingEventFlow(phase, rethrowIfStillConnected, source)
        .filterIsInstance<StreamEvent.Data<T>>()
        .map { it.value }
