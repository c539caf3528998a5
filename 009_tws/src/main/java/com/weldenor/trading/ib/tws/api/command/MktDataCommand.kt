/*
 * Wraps a market-data request as a command whose result is a flow of the responses carrying its
 * own request id. Execution reserves an id from the shared state and writes the request from
 * inside the subscribeEagerlyThen block. The flow stops at this id's snapshot end. When collection
 * finishes after the request was written, it writes a cancel unless endedByTws says otherwise.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.CancelMktDataRequest
import com.weldenor.trading.ib.tws.api.request.ReqMktDataRequest
import com.weldenor.trading.ib.tws.api.response.TickSnapshotEndResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponseWithRequestId
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.IContract
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.takeWhile

data class MktDataCommand(
    val contract: IContract,
    val deltaNeutralContract: ReqMktDataRequest.DeltaNeutralContract?,
    val genericTicks: List<String>,
    val snapshot: Boolean,
    val regulatorySnapshot: Boolean?,
    val mktDataOptions: Map<String, String>
) : TwsCommand<Flow<TwsResponse>> {

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ): Flow<TwsResponse> {

        // One id links the request, the error check, the response filter and the cancel.
        val requestId = state.getAndIncrementNextValidId()
        // Stays false if collection ends before the request is written, so no cancel is sent for a
        // request that never went out.
        var subscribed = false
        return responseFlow
            .subscribeEagerlyThen {
                val request = ReqMktDataRequest(
                    requestId = requestId,
                    contract = contract,
                    deltaNeutralContract = deltaNeutralContract,
                    genericTicks = genericTicks,
                    snapshot = snapshot,
                    regulatorySnapshot = regulatorySnapshot,
                    mktDataOptions = mktDataOptions
                )
                RequestParser.writeRequest(streamToTws, request, state)
                // Set only after writeRequest returns, so a write that throws leaves it false and
                // skips the cancel.
                subscribed = true
            }
            .dewrapExceptionAndThrow()
            .checkForErrorResponse(requestId, this@MktDataCommand)
            // Stop once the snapshot for this request has ended
            .takeWhile { response -> (response !is TickSnapshotEndResponse) || (response.requestId != requestId) }
            .filterIsInstance<TwsResponseWithRequestId>()
            .filterByRequestId(requestId)
            .onCompletion { cause ->
                if (subscribed && !endedByTws(cause, requestId)) {
                    unsubscribeQuietly {
                        val request = CancelMktDataRequest(tickerId = requestId)
                        RequestParser.writeRequest(streamToTws, request, state)
                    }
                }
            }
    }
}
