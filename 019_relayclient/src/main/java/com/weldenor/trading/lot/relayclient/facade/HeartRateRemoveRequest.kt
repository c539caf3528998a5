/*
 * Sends heartRate.remove for one source id and ignores command-level failures. Args, the 10 s
 * timeout and the outcome mapping follow the same steps as the poll request, and a successful
 * result is decoded as HeartRateDemand. Only CancellationException and non-command errors escape.
 */
package com.weldenor.trading.lot.relayclient.facade

import com.weldenor.trading.lot.relay.engine.RequestOutcome
import com.weldenor.trading.lot.relayclient.HeartRateDemand
import com.weldenor.trading.lot.relayclient.HeartRateSourceArgs
import com.weldenor.trading.lot.relayclient.model.lotJson

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject

// Best-effort heartRate.remove request; command failures are swallowed.
internal class HeartRateRemoveRequest(
    private val source: HeartRateSource,
    private val client: RelayRequester,
    private val id: String,
) {
    /**
     * Returns the decoded HeartRateDemand on success, or Unit when a LotCommandException was
     * caught.
     */
    suspend operator fun invoke(): Any = try {
        val args = lotJson.parseToJsonElement(
            lotJson.encodeToString(HeartRateSourceArgs.serializer(), HeartRateSourceArgs(id)),
        ).jsonObject
        val outcome = try {
            withTimeout(10000L) {
                client.requestResult("heartRate.remove", args)
            }
        } catch (e: TimeoutCancellationException) {
            throw LotCommandException("TIMEOUT")
        }
        when (outcome) {
            is RequestOutcome.Response -> if (outcome.response.ok) {
                // A null result or a failed decode is not a LotCommandException, so it propagates
                // to the caller.
                val result = requireNotNull(outcome.response.result)
                lotJson.decodeFromJsonElement(HeartRateDemand.serializer(), result)
            } else {
                val err = outcome.response.error
                throw LotCommandException(err?.code ?: "INTERNAL", err?.msg)
            }

            RequestOutcome.Timeout -> throw LotCommandException("TIMEOUT")
            is RequestOutcome.SessionClosed -> throw LotCommandException("SESSION_CLOSED", outcome.reason)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: LotCommandException) {
        Unit
    }
}
