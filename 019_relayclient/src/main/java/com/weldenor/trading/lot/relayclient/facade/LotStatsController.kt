package com.weldenor.trading.lot.relayclient.facade

import com.weldenor.trading.lot.relay.command.CommandErrorCode
import com.weldenor.trading.lot.relay.engine.RequestOutcome
import com.weldenor.trading.lot.relayclient.LotStatsCommands
import com.weldenor.trading.lot.relayclient.LotStatsEvents
import com.weldenor.trading.lot.relayclient.model.StatsCapabilities
import com.weldenor.trading.lot.relayclient.model.StatsLease
import com.weldenor.trading.lot.relayclient.model.StatsSubscribeArgs
import com.weldenor.trading.lot.relayclient.model.StatsSubscribed
import com.weldenor.trading.lot.relayclient.model.StatsSubscriptionArgs
import com.weldenor.trading.lot.relayclient.model.StatsTradesArgs
import com.weldenor.trading.lot.relayclient.model.StatsTradesPage
import com.weldenor.trading.lot.relayclient.model.StatsUnsubscribed
import com.weldenor.trading.lot.relayclient.model.StatsUpdate
import com.weldenor.trading.lot.relayclient.model.lotJson

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The `stats.*` commands.
 *
 * Every read surfaces a non-ok response, a timeout or a closed session as a typed
 * [LotCommandException]. The one exception is [capabilities]'s `UNKNOWN_CMD`
 * fallback, mapped to a default [StatsCapabilities]; any other error still
 * propagates.
 */
class LotStatsController internal constructor(private val relay: RelayRequester) {

    /**
     * Probe what stats the connected relay serves. A peer that doesn't know the
     * command answers `UNKNOWN_CMD`, mapped to the default capabilities; any other
     * error propagates.
     */
    suspend fun capabilities(): StatsCapabilities {
        return try {
            read(LotStatsCommands.CAPABILITIES, JsonObject(emptyMap()), StatsCapabilities.serializer())
        } catch (command: LotCommandException) {
            // Only UNKNOWN_CMD is absorbed; rethrowing the same exception keeps timeouts and
            // closed sessions distinguishable to the caller.
            if (command.code == CommandErrorCode.UNKNOWN_CMD) StatsCapabilities() else throw command
        }
    }

    suspend fun subscribe(args: StatsSubscribeArgs): StatsSubscribed =
        read(LotStatsCommands.SUBSCRIBE, encode(StatsSubscribeArgs.serializer(), args), StatsSubscribed.serializer())

    suspend fun renew(subscriptionId: String): StatsLease =
        read(LotStatsCommands.RENEW, subscriptionArgs(subscriptionId), StatsLease.serializer())

    suspend fun unsubscribe(subscriptionId: String): StatsUnsubscribed =
        read(LotStatsCommands.UNSUBSCRIBE, subscriptionArgs(subscriptionId), StatsUnsubscribed.serializer())

    suspend fun trades(args: StatsTradesArgs): StatsTradesPage =
        read(LotStatsCommands.TRADES_QUERY, encode(StatsTradesArgs.serializer(), args), StatsTradesPage.serializer())

    /**
     * The live lane — `stats.update` events on the relay's event stream, filtered to
     * version 1 and this subscription's [clientSubscriptionId], undecodable payloads
     * silently skipped.
     */
    fun updates(clientSubscriptionId: String): Flow<StatsUpdate> =
        relay.events.mapNotNull { event ->
            if (event.ev != LotStatsEvents.UPDATE) return@mapNotNull null
            // A malformed or foreign-shaped event is dropped rather than thrown, because an
            // exception inside mapNotNull would end the whole flow for every collector.
            try {
                lotJson.decodeFromJsonElement(StatsUpdate.serializer(), event.data)
                    .takeIf { it.version == 1 && it.clientSubscriptionId == clientSubscriptionId }
            } catch (e: Exception) {
                null
            }
        }

    /**
     * renew and unsubscribe send the same argument shape, holding just the subscription id.
     */
    private fun subscriptionArgs(id: String): JsonObject =
        encode(StatsSubscriptionArgs.serializer(), StatsSubscriptionArgs(id))

    /**
     * Only values that serialize to a JSON object are valid here; a primitive or array makes
     * jsonObject throw before any request is sent.
     */
    private fun <T> encode(serializer: kotlinx.serialization.KSerializer<T>, value: T): JsonObject =
        lotJson.encodeToJsonElement(serializer, value).jsonObject

    private suspend fun <T> read(
        cmd: String,
        args: JsonObject,
        serializer: kotlinx.serialization.KSerializer<T>,
    ): T = when (val outcome = relay.request(cmd, args)) {
        is RequestOutcome.Response ->
            if (outcome.response.ok) {
                // A successful response with no result decodes from an empty object, so result
                // types whose fields all have defaults still decode; a type with a required field
                // fails here instead.
                lotJson.decodeFromJsonElement(serializer, outcome.response.result ?: JsonObject(emptyMap()))
            } else {
                // A failed response without an error body still yields a typed exception, coded
                // INTERNAL with no message.
                throw LotCommandException(
                    outcome.response.error?.code ?: CommandErrorCode.INTERNAL,
                    outcome.response.error?.msg,
                )
            }
        // Timeout and closed-session outcomes use fixed codes, so callers can tell them from relay
        // error codes by matching on the code alone.
        RequestOutcome.Timeout -> throw LotCommandException("TIMEOUT")
        is RequestOutcome.SessionClosed -> throw LotCommandException("SESSION_CLOSED", outcome.reason)
    }
}
