/*
 * Requests the list of managed accounts from TWS and suspends until a ManagedAccountsResponse
 * appears on the shared response flow, then returns its account entries as strings.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqManagedAccountsRequest
import com.weldenor.trading.ib.tws.api.response.ManagedAccountsResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

data object ManagedAccountsCommand : TwsCommand<List<String>> {

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ): List<String> =
        responseFlow
        .onSubscription {
            // Writing inside onSubscription sends the request only after this collector is
            // subscribed, so a fast reply cannot be emitted before anyone is listening and then
            // lost.
            RequestParser.writeRequest(streamToTws, ReqManagedAccountsRequest(), state)
        }
        .dewrapExceptionAndThrow()
        .filterIsInstance<ManagedAccountsResponse>()
        .first()
        .accountsList.map { it.account }
}
