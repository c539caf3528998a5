package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqAllOpenOrdersRequest
import com.weldenor.trading.ib.tws.api.response.OpenOrderEndResponse
import com.weldenor.trading.ib.tws.api.response.OpenOrderResponse
import com.weldenor.trading.ib.tws.api.response.OrderStatusResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.takeWhile

/**
 * All open orders of the account, from every API client and TWS itself: the open orders and their
 * statuses that TWS sends until the end of the list, one [FlowItem] per order in the order TWS sent them.
 */
data object AllOpenOrdersCommand : TwsCommand<List<AllOpenOrdersCommand.FlowItem>> {

    /** An open order with its latest status. */
    data class FlowItem(
        val openOrder: OpenOrderResponse,
        val orderStatus: OrderStatusResponse,
    )

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState,
    ): List<FlowItem> {
        /**
         * Insertion-ordered, so orders keep the order TWS first sent them. A repeated open order
         * replaces the earlier one but keeps its place.
         */
        val orders = linkedMapOf<Int, OpenOrderResponse>()
        /**
         * When TWS sends several statuses for an order, the last one wins.
         */
        val statusByOrderId = mutableMapOf<Int, OrderStatusResponse>()
        /**
         * The request goes out only after subscribing, so no answer arrives unseen. takeWhile
         * stops at the end marker without passing it on.
         */
        responseFlow
            .onSubscription { RequestParser.writeRequest(streamToTws, ReqAllOpenOrdersRequest(), state) }
            .dewrapExceptionAndThrow()
            .takeWhile { it !is OpenOrderEndResponse }
            .onEach {
                when (it) {
                    is OpenOrderResponse -> orders[it.orderId] = it
                    is OrderStatusResponse -> statusByOrderId[it.orderId] = it
                    else -> {}
                }
            }
            .collect()
        return orders.values.map { order ->
            // TWS normally follows each open order with its status; without one the open order's own
            // status stands for it.
            val status = statusByOrderId[order.orderId] ?: OrderStatusResponse(
                orderId = order.orderId,
                status = order.status,
                filled = null,
                remaining = null,
                avgFillPrice = null,
                permId = order.permId,
                parentId = order.parentId,
                lastFillPrice = null,
                clientId = order.clientId,
                whyHeld = null,
            )
            FlowItem(order, status)
        }
    }
}
