/*
 * Keeps a TWS connection supervised until it is judged dead. A forwarder coroutine and a heartbeat
 * coroutine share a one-shot death signal and the time mark of the last response. The function
 * suspends on that signal, logs its reason, and then cancels both children so the enclosing
 * coroutineScope can return.
 */
package com.weldenor.trading.ib.tws.api

import java.util.concurrent.atomic.AtomicReference
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Leitet Ereignisse weiter und führt Heartbeat-Checks durch, bis die Verbindung als tot gilt.
 */
context(con: TwsSocketConnection)
internal suspend fun TwsLiveConnection.superviseUntilDeath() = coroutineScope {
    // This can be completed at most once. A later complete call returns false, so the first reason
    // given wins.
    val death = CompletableDeferred<String>()
    val lastResponseAt = AtomicReference(TimeSource.Monotonic.markNow())

    val forwarder = launch { forwardEvents(death, lastResponseAt) }

    val heartbeat = launch {
        while (isActive) {
            delay(heartbeatInterval)
            // Nur pingen, wenn seit mindestens einem Intervall keine Antwort eingetroffen ist.
            val stilleVorPing = lastResponseAt.get().elapsedNow()
            // Example with a 10 s interval: if a response arrived 4 s ago, this tick is skipped;
            // after 12 s of silence, a ping is sent.
            if (stilleVorPing < heartbeatInterval) continue
            val pingStart = TimeSource.Monotonic.markNow()
            val ok = withTimeoutOrNull(heartbeatTimeout) {
                awaitPingResponse()
            }
            if (ok == true) {
                TwsLiveConnection.logger.debug { "Heartbeat-Ping beantwortet in ${pingStart.elapsedNow()}" }
            } else if (lastResponseAt.get().elapsedNow() < heartbeatTimeout) {
                // Ping unbeantwortet, aber andere Antworten sind jüngst eingetroffen: Verbindung lebt noch.
                TwsLiveConnection.logger.info {
                    "Heartbeat-Ping ohne Antwort nach $heartbeatTimeout, aber " +
                        "Ereignisstrom fließt (Stille vor Ping: $stilleVorPing) — " +
                        "Verbindung gilt als lebendig."
                }
            } else {
                // The connection counts as dead only when the ping got no true answer and no other
                // response arrived within heartbeatTimeout either. The break then ends the loop.
                death.complete("Heartbeat-Timeout (Ping unbeantwortet nach $heartbeatTimeout, letzte Response vor ${lastResponseAt.get().elapsedNow()})")
                break
            }
        }
    }

    val reason = death.await()
    TwsLiveConnection.logger.info { "TWS-Verbindung gestorben: $reason" }
    // Both cancels are needed because coroutineScope waits for all its children before returning.
    forwarder.cancel()
    heartbeat.cancel()
}
