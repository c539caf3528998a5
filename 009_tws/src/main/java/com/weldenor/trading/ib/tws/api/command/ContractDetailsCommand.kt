/*
 * Sends a contract-details request for one contract and returns a flow of the matching
 * ContractDetailsResponse items. Execution takes a new request id from the shared state and writes
 * the request inside subscribeEagerlyThen. It then narrows the shared responses down to that id,
 * ending at the end marker or at an error 200 for this id.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqContractDetailsRequest
import com.weldenor.trading.ib.tws.api.response.ContractDetailsEndResponse
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponseWithRequestId
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.IContract
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.takeWhile

/**
 * ReqContractDetails command
 *
 * Requests contract information and emits the received [ContractDetailsResponse]s
 * until the [ContractDetailsEndResponse] arrives.
 */

internal data class ContractDetailsCommand(
    val contract: IContract,
    val includeExpired: Boolean? = null,
    val secIdType: String? = null,
    val secId: String? = null,
    val issuerId: String? = null
) : TwsCommand<Flow<ContractDetailsResponse>> {
    /**
     * Without a conId, the contract must name a symbol or localSymbol plus a secType. With a
     * conId, no other field is checked here.
     */
    init {
        if (contract.conId == null) {
            require(contract.symbol != null || contract.localSymbol != null) { "ReqContractDetailsCommand ohne conId benötigt symbol oder localSymbol." }
            require(contract.secType != null) { "ReqContractDetailsCommand ohne conId benötigt secType." }
        }
    }

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ):Flow<ContractDetailsResponse> {

        // The id is read and advanced in the shared state, so each execution gets its own id for
        // filtering replies.
        val requestId = state.getAndIncrementNextValidId()

        // The order matters: the error-200 check sees every response before the requestId filter.
        // ContractDetailsEndResponse is only tested after filterByRequestId, so an end marker for
        // another request does not stop this flow.
        val response = responseFlow
            .subscribeEagerlyThen {
                // The request is built and written inside the block passed to
                // subscribeEagerlyThen, not before the chain is set up.
                val contractRequest = ReqContractDetailsRequest(requestId = requestId, contract = contract, includeExpired = includeExpired, secIdType = secIdType, secId = secId, issuerId = issuerId)
                RequestParser.writeRequest(streamToTws, contractRequest, state)
            }
            .dewrapExceptionAndThrow()
            .takeWhile { response ->
                // error 200 for this request (no contract found) ends the flow
                response !is ErrorMessageResponse || response.requestId != requestId || response.errorCode != 200
            }
            .checkForErrorResponse(requestId, this)
            .filterIsInstance<TwsResponseWithRequestId>()
            .filterByRequestId(requestId)
            .takeWhile { it !is ContractDetailsEndResponse }
            .filterIsInstance<ContractDetailsResponse>()

        return response
    }
}
