package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relay.command.PushEvent
import com.weldenor.trading.lot.relayclient.LotEventConfig
import com.weldenor.trading.lot.relayclient.LotEvents
import com.weldenor.trading.lot.relayclient.model.RemoteStrategyStatus
import com.weldenor.trading.lot.relayclient.model.StrategyId
import com.weldenor.trading.lot.relayclient.model.StrategyUpdate
import com.weldenor.trading.lot.relayclient.model.lotJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject

/**
 * LOT-seitiger Event-Publisher: serialisiert Strategie-Status zu
 * `strategy.update`-[PushEvent]s und übergibt sie an [send]. Je Strategie
 * wird konflatiert (nur der neueste Stand zählt) und höchstens alle
 * [LotEventConfig.minUpdateInterval] gesendet.
 */
class LotEventPublisher(
    private val scope: CoroutineScope,
    private val config: LotEventConfig = LotEventConfig(),
    /** Schickt einen fertigen [PushEvent] ab. */
    private val send: suspend (PushEvent) -> Unit,
) {
    /** Je Strategie eine eigene Konflations-Queue (neuester Stand gewinnt). */
    private class Slot(
        val channel: Channel<RemoteStrategyStatus>,
        val job: Job,
    )

    private val slots = HashMap<StrategyId, Slot>()

    /**
     * Meldet einen neuen Status-Stand zur Veröffentlichung. Fire-and-
     * forget, nicht-blockierend. Mehrere schnelle Aufrufe direkt
     * hintereinander kollabieren zu einem einzigen [PushEvent] mit dem
     * neuesten Stand.
     */
    fun publish(status: RemoteStrategyStatus) {
        /**
         * The map lookup is synchronized so concurrent first publishes for one strategy create
         * only a single slot and coroutine.
         */
        val slot = synchronized(slots) {
            slots.getOrPut(status.strategyId) { newSlot() }
        }
        /**
         * On a conflated channel trySend never fails while open; it replaces any unsent status, so
         * only the newest is delivered.
         */
        slot.channel.trySend(status)
    }

    private fun newSlot(): Slot {
        val channel = Channel<RemoteStrategyStatus>(capacity = Channel.CONFLATED)
        val job = scope.launch {
            for (status in channel) {
                try {
                    // Exceptions from send are swallowed so one failed push does not end the loop
                    // for this strategy.
                    send(toEvent(status))
                } catch (e: Exception) {
                    // Fehlschlagende Pushes werden verworfen; der
                    // naechste Stand versucht es erneut.
                }
                // The delay runs after every send, successful or not, so a strategy emits at most
                // one event per minUpdateInterval; updates arriving meanwhile collapse into one.
                delay(config.minUpdateInterval)
            }
        }
        return Slot(channel, job)
    }

    /** Beendet alle laufenden Publish-Coroutinen. */
    fun close() {
        // Closing under the lock prevents publish from handing out a slot that is being torn down;
        // a later publish creates a fresh slot.
        synchronized(slots) {
            slots.values.forEach {
                it.channel.close()
                it.job.cancel()
            }
            slots.clear()
        }
    }

    companion object {
        /**
         * Wandelt einen Strategie-Status in einen `strategy.update`-[PushEvent],
         * dessen Body ein per [lotJson] serialisiertes [StrategyUpdate] ist.
         */
        fun toEvent(status: RemoteStrategyStatus): PushEvent {
            // The third StrategyUpdate argument is always passed as null here.
            val update = StrategyUpdate(status.strategyId, status, null)
            return PushEvent(
                LotEvents.STRATEGY_UPDATE,
                lotJson.encodeToJsonElement(StrategyUpdate.serializer(), update).jsonObject,
            )
        }
    }
}
