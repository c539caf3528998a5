/*
 * Turns a request for automatic open-order reports into a cold flow of order events. Each
 * collection subscribes to the shared response stream, sends ReqAutoOpenOrdersRequest once
 * subscribed, and wraps five order-related response kinds in FlowItem subtypes. Because a
 * SharedFlow never completes, the flow runs until cancelled or an error is thrown.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqAutoOpenOrdersRequest
import com.weldenor.trading.ib.tws.api.response.CommissionReportMessageResponse
import com.weldenor.trading.ib.tws.api.response.ExecutionDetailsResponse
import com.weldenor.trading.ib.tws.api.response.OpenOrderResponse
import com.weldenor.trading.ib.tws.api.response.OrderBoundResponse
import com.weldenor.trading.ib.tws.api.response.OrderStatusResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onSubscription

data class AutoOpenOrdersCommand(val autoBind: Boolean) : TwsCommand<Flow<AutoOpenOrdersCommand.FlowItem>> {

    /**
     * Nothing is sent when execute returns; the request is written only when the returned flow is
     * collected, and again on each new collection.
     */
    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ): Flow<FlowItem> = flow {

        responseFlow
            .onSubscription {
                // Writing inside onSubscription, after the subscriber is registered, means replies
                // that arrive right after the request reach this collector.
                RequestParser.writeRequest(
                    streamToTws,
                    ReqAutoOpenOrdersRequest(autoBind),
                    state
                )
            }.dewrapExceptionAndThrow()
            .mapNotNull { response ->
                when (response) {
                    is OpenOrderResponse -> OpenOrder(response)
                    is OrderStatusResponse -> OrderStatus(response)
                    is OrderBoundResponse -> OrderBound(response)
                    is ExecutionDetailsResponse -> ExecutionDetail(response)
                    is CommissionReportMessageResponse -> CommissionReportMessage(response)
                    else -> null
                }
            }.collect { emit(it) }
    }


    /**
     * Sealed, so consumers can match all five wrappers exhaustively in a when.
     */
    sealed interface FlowItem

    data class OpenOrder(val content: OpenOrderResponse) : FlowItem

    data class OrderStatus(val content: OrderStatusResponse) : FlowItem

    data class OrderBound(val content: OrderBoundResponse) : FlowItem

    data class ExecutionDetail(val content: ExecutionDetailsResponse) : FlowItem

    data class CommissionReportMessage(val content: CommissionReportMessageResponse) : FlowItem
}
