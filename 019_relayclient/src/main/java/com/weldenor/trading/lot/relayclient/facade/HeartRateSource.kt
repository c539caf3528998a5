/*
 * Keeps a heart-rate subscription with the relay alive and uploads the samples collected while its
 * lease lasts. `run` retries `attempt` with backoff. Each attempt starts an uploader coroutine and
 * then loops through subscribe, hello, lease renewal and cleanup. `update` adds samples from
 * outside, and everything shares one `MutableStateFlow<Buffer>`: the subscription loop sets the
 * subscription and deadline, the heartbeat extends the deadline, and the uploader drains the
 * pending samples or ends an expired lease.
 */
package com.weldenor.trading.lot.relayclient.facade

import com.weldenor.trading.lot.relay.engine.RequestOutcome
import com.weldenor.trading.lot.relayclient.HeartRateDemand
import com.weldenor.trading.lot.relayclient.HeartRateSample
import com.weldenor.trading.lot.relayclient.model.lotJson
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.TimeSource
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonObject

/** Buffers heart-rate samples while a subscription is active and uploads them in RR batches. */
class HeartRateSource(
    private val requester: suspend () -> RelayRequester,
    internal val onDemand: suspend (Boolean) -> Unit,
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val monotonicMillis: () -> Long = {
        val origin = TimeSource.Monotonic.markNow()
        val elapsed: () -> Long = { origin.elapsedNow().inWholeMilliseconds }
        elapsed
    }(),
) {
    // The deadline is in `monotonicMillis` time, and 0 means no active lease; `pending` holds only
    // samples that have a measurement time.
    internal data class Buffer(
        val subscription: String? = null,
        val deadline: Long = 0,
        val latest: HeartRateSample = HeartRateSample(),
        val pending: List<HeartRateSample> = emptyList(),
    )

    internal val buffer = MutableStateFlow(Buffer())

    // Samples that arrive with no subscription or after the deadline are dropped. A sample with a
    // null `measuredAtMillis` only replaces `latest` and is never queued, which keeps the `!!` in
    // the uploader from failing.
    fun update(value: HeartRateSample) = buffer.update { current ->
        if (current.subscription == null || monotonicMillis() >= current.deadline) {
            current
        } else {
            current.copy(
                latest = value,
                pending = if (value.measuredAtMillis == null) current.pending else current.pending + value,
            )
        }
    }

    // Starts a new batch before a sample that would make 129 samples or more than 1024 RR
    // intervals. For example, samples with 300 RR intervals each go three per batch, because a
    // fourth would make 1200. An empty list gives no batches.
    private fun List<HeartRateSample>.batches(): List<List<HeartRateSample>> {
        val result = mutableListOf<List<HeartRateSample>>()
        var batch = mutableListOf<HeartRateSample>()
        var rrCount = 0
        for (sample in this) {
            if (batch.size == 128 || rrCount + sample.rrIntervalsMillis.size > 1024) {
                result += batch
                batch = mutableListOf()
                rrCount = 0
            }
            batch += sample
            rrCount += sample.rrIntervalsMillis.size
        }
        if (batch.isNotEmpty()) result += batch
        return result
    }

    // A successful subscribe resets `failures` through the `ready` callback. Otherwise the backoff
    // is `min(failures, 6)` times 5 s, so 5 s, 10 s, and so on up to 30 s.
    suspend fun run() {
        var failures = 0
        while (currentCoroutineContext().isActive) {
            try {
                val client = requester()
                attempt(client) { failures = 0 }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that it ends the loop instead of counting as a
                // failure.
                throw error
            } catch (error: LotCommandException) {
                // `SCOPE_DENIED` and `BAD_ARGS` end the source for good, and `UNKNOWN_CMD` waits a
                // fixed minute without raising the backoff.
                if (error.code == "SCOPE_DENIED" || error.code == "BAD_ARGS") return
                if (error.code == "UNKNOWN_CMD") delay(60_000) else delay(minOf(++failures, 6) * 5_000L)
            } catch (error: Exception) {
                println("Herzfrequenz-Quelle fehlgeschlagen: ${error.stackTraceToString()}")
                delay(minOf(++failures, 6) * 5_000L)
            }
        }
    }

    private suspend fun attempt(client: RelayRequester, ready: () -> Unit) = coroutineScope {
        val uploader = launch {
            while (isActive) {
                val state = buffer.value
                val deadline = state.deadline
                // With no lease, the uploader suspends until the subscription loop writes a
                // nonzero deadline.
                if (deadline == 0L) {
                    buffer.first { it.deadline != 0L }
                    continue
                }
                val remaining = deadline - monotonicMillis()
                // Once the lease has expired, the uploader stops the stream, withdraws the demand
                // and resets the buffer, which puts it back into the idle wait.
                if (remaining <= 0) {
                    client.sendHeartRateStop()
                    onDemand(false)
                    buffer.value = Buffer()
                    buffer.first { it.deadline == 0L }
                    continue
                }
                // Wakes at least once a second, or at the deadline if that comes sooner.
                delay(remaining.coerceAtMost(1_000))
                // `getAndUpdate` takes the pending list and clears it in one atomic step, so a
                // sample added at the same moment by `update` is neither lost nor sent twice.
                val sent = buffer.getAndUpdate { it.copy(pending = emptyList()) }.pending
                for (batch in sent.batches()) {
                    client.sendHeartRateBatch(batch.map {
                        HeartRate(it.measuredAtMillis!!, it.bpm, it.source.orEmpty(), it.rrIntervalsMillis)
                    })
                }
            }
        }

        try {
            while (true) {
                val demand = request(client, "HEARTRATE_SUBSCRIBE", HeartRateSubscribeArgs(10))
                val subscription = demand.subscriptionId
                    ?: throw LotCommandException("INTERNAL", "HeartRate-Subscription-ID fehlt.")
                try {
                    // The lease length is the server's own difference between
                    // `requestedUntilUnixMillis` and `serverGeneratedAtUnixMillis`, so local
                    // wall-clock skew doesn't affect it, capped at 30 s. For example, a 12 s gap
                    // gives a deadline 12000 ms ahead, and a 45 s gap gives 30000.
                    buffer.value = Buffer(
                        subscription = subscription,
                        deadline = monotonicMillis() + minOf(demand.requestedUntilUnixMillis -
                            demand.serverGeneratedAtUnixMillis, 30_000L),
                    )
                    ready()
                    onDemand(true)
                    client.sendHeartRateHello(subscription, demand.requestedIntervalMillis)
                    // Renews the lease every 15 s. It asks for the remaining time plus 10 s past
                    // the wall-clock now: with 20000 ms left, it requests until now + 30000. Once
                    // the lease has run out, the heartbeat ends and leaves expiry to the uploader.
                    val heartbeat = launch {
                        try {
                            while (true) {
                                delay(15_000)
                                val deadline = buffer.value.deadline
                                if (deadline == 0L) continue
                                val remaining = deadline - monotonicMillis()
                                if (remaining <= 0) return@launch
                                val renewal = request(client, "HEARTRATE_SUBSCRIBE", HeartRateSubscribeArgs(
                                    renewLeaseUntilUnixMillis = nowMillis() + remaining + 10_000))
                                // A renewal that returns a different subscription ID is ignored.
                                if (renewal.subscriptionId != subscription) continue
                                buffer.update { current ->
                                    if (current.subscription != subscription) return@update current
                                    // The renewal replaces the deadline with the renewed lease.
                                    // It applies only if the same subscription is still in the
                                    // buffer.
                                    current.copy(deadline = monotonicMillis() +
                                        minOf(renewal.requestedUntilUnixMillis -
                                            renewal.serverGeneratedAtUnixMillis, 30_000L))
                                }
                            }
                        } catch (_: LotCommandException) {
                            // Kontrollierte Beendigung oder eine neue Subscription entscheidet über den nächsten Zyklus.
                        }
                    }
                    try {
                        // The first heart-rate command from the client ends this cycle, and the
                        // outer loop then subscribes again. A transport error with reason
                        // "heartbeat" ends the cycle quietly, while any other transport error goes
                        // up to `run`.
                        client.heartRateCommands.first()
                    } catch (error: LotTransportException) {
                        if (error.reason != "heartbeat") throw error
                    } finally {
                        heartbeat.cancel()
                    }
                } finally {
                    // This is read before the reset: if the uploader has already expired the
                    // lease, it has already called `onDemand(false)`, so that call isn't repeated.
                    val wasActive = buffer.value.subscription == subscription
                    // Each cleanup step runs on its own, so a failure in one doesn't skip the
                    // later steps or the buffer reset.
                    runCatching { client.sendHeartRateStop() }
                    runCatching { if (wasActive) onDemand(false) }
                    runCatching { request(client, "HEARTRATE_UNSUBSCRIBE", HeartRateUnsubscribeArgs(subscription)) }
                    buffer.value = Buffer()
                }
            }
        } finally {
            // Stops the uploader when the subscription loop leaves through an exception.
            uploader.cancel()
        }
    }

    // Converts the typed arguments into a `JsonObject` payload. A local timeout after 10 s becomes
    // a `TIMEOUT` `LotCommandException`, so `run` backs off instead of treating it as cancellation
    // and rethrowing.
    private suspend inline fun <reified T> request(client: RelayRequester, cmd: String, args: T): HeartRateDemand {
        val payload = lotJson.parseToJsonElement(lotJson.encodeToString(args)).jsonObject
        val outcome = try {
            withTimeout(10_000) { client.request(cmd, payload) }
        } catch (_: TimeoutCancellationException) {
            throw LotCommandException("TIMEOUT")
        }
        return when (outcome) {
            is RequestOutcome.Response -> if (outcome.response.ok) {
                lotJson.decodeFromJsonElement(
                    HeartRateDemand.serializer(),
                    requireNotNull(outcome.response.result),
                )
            } else {
                // A failed response without an error code is reported as `INTERNAL`.
                throw LotCommandException(outcome.response.error?.code ?: "INTERNAL", outcome.response.error?.msg)
            }
            RequestOutcome.Timeout -> throw LotCommandException("TIMEOUT")
            is RequestOutcome.SessionClosed -> throw LotCommandException("SESSION_CLOSED", outcome.reason)
        }
    }
}
