/*
 * Shares one position subscription from `source` among any number of collectors of `snapshots()`,
 * turning each Initial or Update item into a full copied snapshot. The first collector launches
 * the producer job and the last one to leave cancels it. `terminal` holds the first reason the
 * stream ended, and `ended` marks that the subscriber count reached zero. After either is set, new
 * collectors fail, so the hub can't be restarted.
 */
package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.command.ListenForPositionsCommand
import com.weldenor.trading.ib.tws.api.response.PositionResponse
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Geteilter Live-Positionsstrom: ein einziger TWS-Abruf (`source`) wird an alle Abonnenten
 * von [snapshots] verteilt. Der Hub startet mit dem ersten Abonnenten und endet, sobald der
 * letzte geht oder der Strom abbricht.
 */
class PositionsHub(
    private val scope: CoroutineScope,
    private val generation: Int,
    private val source: suspend () -> Flow<ListenForPositionsCommand.FlowItem>,
    private val clock: Clock = Clock.System
) {
    /**
     * Guards `subscribers`, `job` and `ended`, so that starting and stopping never race.
     */
    private val mutex = Mutex()
    private var subscribers = 0
    private var job: Job? = null
    /**
     * Only the first `complete` call takes effect, so the earliest recorded cause is the one later
     * subscribers see.
     */
    private val terminal: CompletableDeferred<Throwable> = CompletableDeferred()
    @Volatile
    private var ended: Boolean = false

    // Nur vom sequenziellen Produzenten-Job berührt; Snapshots tragen eigene Kopien.
    private val current = linkedMapOf<PositionKey, PositionResponse>()

    /**
     * With `replay = 1`, a collector that joins late gets the latest snapshot at once.
     */
    private val snapshots = MutableSharedFlow<RawPositionsSnapshot>(
        replay = 1,
        extraBufferCapacity = 256
    )

    private val events: TerminatingSharedFlow<RawPositionsSnapshot> = TerminatingSharedFlow(snapshots, terminal)

    val isAlive: Boolean get() = !terminal.isCompleted && !ended

    fun snapshots(): Flow<RawPositionsSnapshot> = flow {
        acquire()
        try {
            events.collect { emit(it) }
        } finally {
            // `NonCancellable` lets `release` finish even when the collector was cancelled, so the
            // count can't stay too high.
            withContext(NonCancellable) { release() }
        }
    }

    private suspend fun acquire() {
        mutex.withLock {
            if (terminal.isCompleted) throw terminal.await()
            // Reached once the last subscriber has left, even while the cancelled job is still
            // running.
            if (ended) throw HubEndedException()
            subscribers += 1
            if (job == null) {
                // Launched only for the first subscriber; the completion handler records an end
                // cause if `run` did not record one.
                job = scope.launch(CoroutineName("TWS-Positions-Hub")) { run() }
                    .also { it.invokeOnCompletion { cause ->
                        terminal.complete(TwsDisconnectedException("Positionsstrom beendet", cause))
                    } }
            }
        }
    }

    internal suspend fun release() {
        val stopping = mutex.withLock {
            subscribers -= 1
            if (subscribers == 0) {
                ended = true
                // With two subscribers, the first leaving drops the count to 1 and nothing stops;
                // the second drops it to 0 and cancels the job.
                job?.also { it.cancel() }
            } else null
        }
        // Joining outside the lock avoids holding the mutex while the job winds down.
        stopping?.join()
    }

    suspend fun awaitStopped() {
        val stopping = mutex.withLock { job }
        stopping?.join()
    }

    private suspend fun run() {
        try {
            val flow = source()
            flow.collect { item ->
                when (item) {
                    is ListenForPositionsCommand.Initial -> {
                        current.clear()
                        // Initial rebuilds the map from scratch, and zero-quantity positions are
                        // left out.
                        item.initial.filter { it.position != XBigNumZero }
                            .forEach { current[it.key] = it }
                        snapshots.emit(snapshot(change = null))
                    }
                    is ListenForPositionsCommand.Update -> {
                        val pos = item.pos
                        // A zero-quantity update deletes the key, so closed positions vanish from
                        // snapshots.
                        if (pos.position == XBigNumZero) current.remove(pos.key)
                        else current[pos.key] = pos
                        snapshots.emit(snapshot(change = pos))
                    }
                }
            }
            // Even a normal end of the source counts as a disconnect for subscribers.
            fail(TwsDisconnectedException("Positionsstrom beendet"))
        } catch (e: CancellationException) {
            terminal.complete(TwsDisconnectedException("Positionsstrom abgebrochen", e))
            // Rethrown after recording the cause, so the job still finishes as cancelled.
            throw e
        } catch (e: Throwable) {
            fail(e)
        } finally {
            terminal.complete(TwsDisconnectedException("Positionsstrom beendet"))
        }
    }

    private fun fail(e: Throwable) {
        terminal.complete(e)
        logger.debug { "Positions-Hub (Generation $generation) beendet: $e" }
    }

    private fun snapshot(change: PositionResponse?): RawPositionsSnapshot =
        RawPositionsSnapshot(generation, clock.now(), LinkedHashMap(current), change)

    companion object {
        private val logger = KotlinLogging.logger {  }
        private val XBigNumZero = XBigNum.ZERO
    }
}
