/*
 * Periodically asks the relay for the current heart-rate demand of one source and passes each
 * answer to acceptDemand, together with the shared mutex and Ref holders. Each round waits 15 s,
 * encodes HeartRateSourceArgs(id) as a JSON object, sends heartRate.source with a 10 s limit, and
 * decodes a successful result as HeartRateDemand. Any failed round ends the loop by throwing
 * LotCommandException, so the caller sees the first error. This class only forwards the shared
 * state and never reads it.
 */
package com.weldenor.trading.lot.relayclient.facade

import com.weldenor.trading.lot.relay.engine.RequestOutcome
import com.weldenor.trading.lot.relayclient.HeartRateDemand
import com.weldenor.trading.lot.relayclient.HeartRatePublishArgs
import com.weldenor.trading.lot.relayclient.HeartRateSample
import com.weldenor.trading.lot.relayclient.HeartRateSourceArgs
import com.weldenor.trading.lot.relayclient.model.lotJson

import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.jsonObject

// Polling driver: re-sends heartRate.source every 15 s and accepts the returned demand.
internal class HeartRatePollLoop(
    private val source: HeartRateSource,
    private val client: RelayRequester,
    private val id: String,
    private val m: Mutex,
    private val demand: Ref.ObjectRef<HeartRateDemand?>,
    private val deadline: Ref.LongRef,
    private val announced: Ref.BooleanRef,
    private val inFlight: Ref.ObjectRef<HeartRatePublishArgs?>,
    private val closing: ArrayDeque<HeartRatePublishArgs>,
    private val last: Ref.ObjectRef<HeartRateSample?>,
    private val sequence: Ref.LongRef,
) {
    /**
     * As an extension on CoroutineScope, isActive checks that scope's job; cancellation during
     * delay or the request surfaces as CancellationException, not LotCommandException.
     */
    suspend operator fun CoroutineScope.invoke() {
        while (isActive) {
            // The delay comes first, so the first poll happens 15 s after start rather than
            // immediately.
            delay(15000L)
            // Round-tripping through a string turns the serializable args into the JsonObject that
            // requestResult takes.
            val args = lotJson.parseToJsonElement(
                lotJson.encodeToString(HeartRateSourceArgs.serializer(), HeartRateSourceArgs(id)),
            ).jsonObject
            val outcome = try {
                // A local timeout is mapped to the same TIMEOUT code as RequestOutcome.Timeout.
                withTimeout(10000L) {
                    client.requestResult("heartRate.source", args)
                }
            } catch (e: TimeoutCancellationException) {
                throw LotCommandException("TIMEOUT")
            }
            when (outcome) {
                is RequestOutcome.Response -> if (outcome.response.ok) {
                    // An ok response with no result throws IllegalArgumentException, not
                    // LotCommandException.
                    val result = requireNotNull(outcome.response.result)
                    val fresh = lotJson.decodeFromJsonElement(HeartRateDemand.serializer(), result)
                    acceptDemand(m, id, demand, deadline, source, announced, inFlight, closing, last, sequence, fresh)
                } else {
                    val err = outcome.response.error
                    // A missing error object falls back to code INTERNAL with a null message.
                    throw LotCommandException(err?.code ?: "INTERNAL", err?.msg)
                }

                RequestOutcome.Timeout -> throw LotCommandException("TIMEOUT")
                is RequestOutcome.SessionClosed -> throw LotCommandException("SESSION_CLOSED", outcome.reason)
            }
        }
    }
}
