/*
 * Runs one registration attempt of a heart-rate source against a relay and keeps it publishing
 * until cancelled or a request fails. Demands arrive three ways: the registration reply, a
 * collected demand stream and each publish reply. All three go through accept, which sets the
 * lease, the subscription and the buffer. A loop that runs about once a second chooses what to
 * publish under the shared mutex, sends it without holding the lock, then confirms it and accepts
 * the reply. Cleanup cancels the child coroutines and releases the source once registration has
 * succeeded.
 */
package com.weldenor.trading.lot.relayclient.facade

import com.weldenor.trading.lot.relayclient.HeartRateDemand
import com.weldenor.trading.lot.relayclient.HeartRatePublishArgs
import com.weldenor.trading.lot.relayclient.HeartRateReleaseArgs
import com.weldenor.trading.lot.relayclient.HeartRateSample
import com.weldenor.trading.lot.relayclient.HeartRateSourceArgs
import com.weldenor.trading.lot.relayclient.model.lotJson
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@OptIn(ExperimentalUuidApi::class)
internal suspend fun CoroutineScope.attempt(source: HeartRateSource, client: RelayRequester, ready: () -> Unit) {
    val id = Uuid.random().toString()
    // Sequence -1 lets the first demand with sequence 0 or higher pass the staleness check in
    // accept.
    var demand = HeartRateDemand(id, sequence = -1)
    var leaseDeadline = 0L
    var publishSequence = 0L
    var last: HeartRateSample? = null
    var inFlight: HeartRatePublishArgs? = null
    val closing = ArrayDeque<HeartRatePublishArgs>()
    var active = false
    var sourceRegistered = false
    val mutex = Mutex()

    // Demands from any source are serialized by the mutex, so the lease, buffer and queues change
    // together.
    suspend fun accept(next: HeartRateDemand) {
        mutex.withLock {
            // Demands for another source id, with a version other than 1, or with a sequence at or
            // below the last accepted one are dropped, which ignores duplicates and stale replies.
            if (next.sourceId != id || next.version != 1 || next.sequence <= demand.sequence) return
            // A lease outside 1..45 seconds throws IllegalArgumentException. For example, a
            // 30-second lease sets the deadline to now + 30,000 ms.
            require(next.leaseSeconds in 1..45)
            leaseDeadline = source.monotonicMillis() + next.leaseSeconds * 1_000L
            // A renewal for the subscription that is already active only extends the buffer
            // deadline and keeps the pending samples.
            if (next.subscriptionId == demand.subscriptionId && active) {
                source.buffer.update { it.copy(deadline = leaseDeadline) }
            } else {
                val previous = source.buffer.getAndUpdate { HeartRateSource.Buffer(next.subscriptionId, leaseDeadline) }
                val oldId = demand.subscriptionId
                // Samples still owed to the previous subscription are queued for a final publish.
                if (oldId != null && oldId != next.subscriptionId && demand.supportsBatches) {
                    val oldInFlight = inFlight
                    oldInFlight?.let(closing::addLast)
                    // The in-flight args already carry the first samples of pending, so they are
                    // skipped. For example, with 7 pending and 3 in flight, 4 are re-batched with
                    // an empty sample.
                    val pending = previous.pending.drop(oldInFlight?.samples?.size ?: 0)
                    source.batches(pending).forEach { batch ->
                        publishSequence += 1
                        closing += HeartRatePublishArgs(id, oldId, publishSequence, HeartRateSample(), batch)
                    }
                }
                // Clearing last forces the next subscription to receive a sample even if it
                // matches the old one.
                last = null
                inFlight = null
            }
            demand = next
            active = next.subscriptionId != null
            source.onDemand(active)
        }
    }

    // UNDISPATCHED starts collecting at once, before the registration request is sent.
    val demandChanges = launch(start = CoroutineStart.UNDISPATCHED) { client.demands(id).collect { accept(it) } }

    try {
        val initial = lotJson.decodeFromJsonElement(
            HeartRateDemand.serializer(),
            source.request(client, "heartRate.source", HeartRateSourceArgs(id))
        )
        // This is set only after registration succeeds, so release is sent only for a registered
        // source.
        sourceRegistered = true
        accept(initial)
        ready()
        launch { heartbeat(source, client, id) { accept(it) } }
        var tick = source.monotonicMillis() + 1_000
        while (isActive) {
            // Coercing to zero makes a late tick run immediately instead of passing a negative
            // delay.
            delay((tick - source.monotonicMillis()).coerceAtLeast(0L))
            tick = source.monotonicMillis() + 1_000
            val publication = mutex.withLock {
                // Queued closing publishes go first and stay at the head until one is confirmed.
                if (closing.isNotEmpty()) closing.first()
                else {
                    val lease = leaseDeadline
                    val subscription = demand.subscriptionId
                    if (subscription == null || source.monotonicMillis() >= lease) {
                        if (active) {
                            active = false
                            source.onDemand(false)
                        }
                        source.buffer.value = HeartRateSource.Buffer()
                        last = null
                        inFlight = null
                        null
                    } else {
                        val snapshot = source.buffer.value
                        val latest = snapshot.latest
                        val contact = latest.sensorContact != false
                        val measuredAt = latest.measuredAtMillis
                        // A reading counts only if its bpm is positive, its contact is not false,
                        // and it is 0 to 9,999 ms old. A reading 10,000 ms old or timestamped in
                        // the future is sent as an empty sample.
                        val current = latest.bpm != null &&
                            latest.bpm > 0 &&
                            measuredAt != null &&
                            contact &&
                            (source.nowMillis() - measuredAt) in 0..9_999
                        val sample = if (current) latest else HeartRateSample()
                        // While a publish awaits confirmation it is resent unchanged with the same
                        // sequence, and no new one is built.
                        if (inFlight == null && (snapshot.pending.isNotEmpty() || sample != last)) {
                            publishSequence += 1
                            val batch = if (demand.supportsBatches) source.batches(snapshot.pending).firstOrNull().orEmpty() else emptyList()
                            inFlight = HeartRatePublishArgs(id, subscription, publishSequence, sample, batch)
                            // Without batch support, pending samples are discarded as soon as the
                            // publish is built.
                            if (!demand.supportsBatches) source.buffer.update { it.copy(pending = emptyList()) }
                        }
                        inFlight
                    }
                }
            } ?: continue
            val response = try {
                lotJson.decodeFromJsonElement(
                    HeartRateDemand.serializer(),
                    source.request(client, "heartRate.publish", publication)
                )
            } catch (exception: LotCommandException) {
                // On TIMEOUT or INTERNAL the publication stays queued and is retried on the next
                // tick. Any other code ends the attempt.
                if (exception.code == "TIMEOUT" || exception.code == "INTERNAL") continue else throw exception
            }
            mutex.withLock {
                when {
                    // Identity checks confirm only the exact object sent. If accept replaced it
                    // while the request was out, nothing is removed.
                    closing.firstOrNull() === publication -> closing.removeFirst()
                    inFlight === publication -> {
                        source.buffer.update { it.copy(pending = it.pending.drop(publication.samples.size)) }
                        last = publication.sample
                        inFlight = null
                    }
                }
            }
            accept(response)
        }
    } finally {
        demandChanges.cancel()
        coroutineContext.cancelChildren()
        // NonCancellable lets the release request run after the scope is cancelled. Its failures
        // are swallowed so cleanup finishes.
        withContext(NonCancellable) {
            if (sourceRegistered) {
                try { source.request(client, "heartRate.release", HeartRateReleaseArgs(id)) } catch (exception: Exception) {}
            }
        }
    }
}
