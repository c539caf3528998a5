package com.weldenor.trading.ib.tws.api

import java.util.concurrent.atomic.AtomicReference

import kotlin.time.TimeSource

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Pingt die TWS, wenn der Ereignisstrom länger als das Heartbeat-Intervall still war,
 * und meldet den Tod der Verbindung, wenn weder eine Ping-Antwort noch Ereignisse kommen.
 */
internal class TwsLiveConnectionHeartbeat(

    private val connection: TwsLiveConnection,

    private val lastResponseAt: AtomicReference<TimeSource.Monotonic.ValueTimeMark>,

    private val death: CompletableDeferred<String>,

    private val con: TwsSocketConnection
) {
    /**
     * Runs until the scope is cancelled or death is completed; each round first sleeps one
     * heartbeatInterval.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            delay(connection.heartbeatInterval)
            val stilleVorPing = lastResponseAt.get().elapsedNow()
            // A ping is sent only after a full interval of silence, e.g. interval 30 s and last
            // response 10 s ago means no ping.
            if (stilleVorPing < connection.heartbeatInterval) continue

            val pingStart = TimeSource.Monotonic.markNow()
            // `withTimeoutOrNull` liefert bei Zeitüberschreitung null statt zu werfen.
            val ok = withTimeoutOrNull(connection.heartbeatTimeout) {
                pingOk(con)
            } ?: false
            // A ping that returns false is handled like a timeout and falls through to the stream
            // check.
            if (ok) {
                TwsLiveConnection.logger.debug { "Heartbeat-Ping beantwortet in ${pingStart.elapsedNow()}" }
                continue
            }
            // Ping unbeantwortet: floss der Ereignisstrom währenddessen weiter,
            // gilt die Verbindung trotzdem als lebendig.
            if (lastResponseAt.get().elapsedNow() < connection.heartbeatTimeout) {
                TwsLiveConnection.logger.info {
                    "Heartbeat-Ping ohne Antwort nach ${connection.heartbeatTimeout}, aber " +
                        "Ereignisstrom fließt (Stille vor Ping: $stilleVorPing) — Verbindung " +
                        "gilt als lebendig."
                }
                continue
            }
            // complete is a no-op if another path, such as the forwarder, already recorded a death
            // reason.
            death.complete(
                "Heartbeat-Timeout (Ping unbeantwortet nach ${connection.heartbeatTimeout}, " +
                    "letzte Response vor ${lastResponseAt.get().elapsedNow()})"
            )
            return
        }
    }
}
