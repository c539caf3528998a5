/*
 * Looks up contracts whose symbols match a text pattern by sending one matching-symbols request to
 * TWS and suspending until a response for the same request id arrives. The id comes from the
 * shared communication state, and the request is written only after the shared response flow is
 * subscribed. Failed results and error responses for this id are checked before the first
 * symbol-samples response is returned.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqMatchingSymbolsRequest
import com.weldenor.trading.ib.tws.api.response.SymbolSamplesResponse.ContractDescription
import com.weldenor.trading.ib.tws.api.response.SymbolSamplesResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

data class MatchingSymbolsCommand(private val pattern: String) : TwsCommand<List<ContractDescription>> {
    init {
        // A blank pattern such as "  " is rejected when the command is built, before any request
        // id is used.
        require(pattern.isNotBlank()) { "The pattern must not be empty" }
    }

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ): List<ContractDescription> {
        // Each execution takes a new id from the shared state, so responses to other requests on
        // the same flow are filtered out below.
        val requestId = state.getAndIncrementNextValidId()
        // first() stops collecting after one matching response, so later responses for this id are
        // ignored.
        return responseFlow
            // The request is sent only once subscribed, so its response cannot be missed
            .onSubscription {
                val request = ReqMatchingSymbolsRequest(requestId, pattern)
                RequestParser.writeRequest(streamToTws, request, state)
            }
            .dewrapExceptionAndThrow()
            .checkForErrorResponse(requestId, this)
            .filterIsInstance<SymbolSamplesResponse>()
            .filterByRequestId(requestId)
            .first().contractDescriptions
    }
}
