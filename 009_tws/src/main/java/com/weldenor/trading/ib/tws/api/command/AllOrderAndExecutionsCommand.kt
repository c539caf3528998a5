/*
 * Requests all open orders and executions from TWS, then filters the shared response stream down
 * to order and execution messages, each wrapped in a FlowItem subtype. The requests are sent only
 * when a collector subscribes, and every new collection sends them again. A SharedFlow never
 * completes, so collection runs until it is cancelled or an exception is thrown.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqAllOpenOrdersRequest
import com.weldenor.trading.ib.tws.api.request.ReqExecutionsRequest
import com.weldenor.trading.ib.tws.api.response.CommissionReportMessageResponse
import com.weldenor.trading.ib.tws.api.response.ExecutionDetailsResponse
import com.weldenor.trading.ib.tws.api.response.OpenOrderResponse
import com.weldenor.trading.ib.tws.api.response.OrderBoundResponse
import com.weldenor.trading.ib.tws.api.response.OrderStatusResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onSubscription

/**
 * Stateless singleton: each execute call builds a separate flow over the same shared responses.
 */
data object AllOrderAndExecutionsCommand : TwsCommand<Flow<AllOrderAndExecutionsCommand.FlowItem>> {
    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState,
    ): Flow<FlowItem> {
        val flow =
            responseFlow.onSubscription {
                RequestParser.writeRequest(streamToTws, ReqAllOpenOrdersRequest(), state)

                // Executions are requested under a freshly allocated request id
                val requestId = state.getAndIncrementNextValidId()
                RequestParser.writeRequest(streamToTws, ReqExecutionsRequest(requestId), state)
            }

        return flow
            .dewrapExceptionAndThrow()
            .mapNotNull {
                // Any other response type, including replies to unrelated requests on the shared
                // stream, maps to null and is dropped by mapNotNull.
                when (it) {
                    is OpenOrderResponse -> OpenOrder(it)
                    is OrderStatusResponse -> OrderStatus(it)
                    is OrderBoundResponse -> OrderBound(it)
                    is ExecutionDetailsResponse -> ExecutionDetail(it)
                    is CommissionReportMessageResponse -> CommissionReportMessage(it)
                    else -> null
                }
            }
    }

    /**
     * Sealed, so callers can match exhaustively on the five wrapper types.
     */
    sealed interface FlowItem

    data class OpenOrder(
        val content: OpenOrderResponse,
    ) : FlowItem

    data class OrderStatus(
        val content: OrderStatusResponse,
    ) : FlowItem

    data class OrderBound(
        val content: OrderBoundResponse,
    ) : FlowItem

    data class ExecutionDetail(
        val content: ExecutionDetailsResponse,
    ) : FlowItem

    data class CommissionReportMessage(
        val content: CommissionReportMessageResponse,
    ) : FlowItem
}
