/*
 * Performs the TWS connection handshake as a suspending command. It writes a connect request
 * carrying an API version range, then waits on the shared response flow for the first connected
 * reply. It returns that reply's API version, local time and time zone text.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ConnectRequest
import com.weldenor.trading.ib.tws.api.response.ConnectedResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription
import kotlinx.datetime.LocalDateTime

/**
 * The version bounds go into the request unchanged; nothing here checks that the minimum does not
 * exceed the maximum.
 */
data class ConnectCommand(
    private val minApiVersion: Int,
    private val maxApiVersion: Int,
) : TwsCommand<ConnectCommand.Result> {
    /**
     * Responses of other types are skipped, and first() stops collecting after the first
     * ConnectedResponse, so any later connected replies are ignored by this call.
     */
    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<kotlin.Result<out TwsResponse>>,
        state: TwsCommunicationState,
    ): Result =
        responseFlow
            // The request is sent only once subscribed, so the reply cannot be missed.
            .onSubscription {
                RequestParser.writeRequest(
                    streamToTws,
                    ConnectRequest(minApiVersion, maxApiVersion),
                    state,
                )
            }
            .dewrapExceptionAndThrow()
            .filterIsInstance<ConnectedResponse>()
            .map {
                Result(
                    it.apiVersion,
                    it.localDateTime,
                    it.timeZoneDescription,
                )
            }
            .first()

    /**
     * Holds the fields copied from the ConnectedResponse.
     */
    data class Result(
        val apiVersion: Int,
        val localDateTime: LocalDateTime,
        val timeZoneDescription: String,
    )
}
