/*
 * Requests all open orders from TWS and returns them as pairs of order and status. It subscribes
 * to the shared response flow, sends the request and collects replies until the end marker. Each
 * reply waits in one of two maps until its counterpart arrives, and then the pair is emitted.
 * Pairs still incomplete at the end marker are not returned.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqOpenOrdersRequest
import com.weldenor.trading.ib.tws.api.response.OpenOrderEndResponse
import com.weldenor.trading.ib.tws.api.response.OpenOrderResponse
import com.weldenor.trading.ib.tws.api.response.OrderStatusResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList

object OpenOrdersCommand: TwsCommand<List<OpenOrdersCommand.Result>> {
    data class Result(
        val openOrder: OpenOrderResponse,
        val orderStatus: OrderStatusResponse)

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<kotlin.Result<TwsResponse>>,
        state: TwsCommunicationState
    ): List<Result> {

        /**
         * The loop stops before the end marker is emitted, which ends the inner flow so that
         * toList can return. Responses of any other type are ignored.
         */
        return flow {
            // Open orders and order statuses arrive separately; pair them up by permId
            val mapOpenOrders = mutableMapOf<Int, OpenOrderResponse>()
            val mapOrderStatus = mutableMapOf<Int, OrderStatusResponse>()
            responseFlow
                .onSubscription {
                    // The request is written inside onSubscription so that the collector is
                    // already subscribed and no early reply is missed.
                    RequestParser.writeRequest(streamToTws, ReqOpenOrdersRequest(), state)
                }
                .dewrapExceptionAndThrow()
                .takeWhile { it !is OpenOrderEndResponse }
                .collect { response ->
                    when (response) {
                        is OpenOrderResponse -> {
                            // Either message may arrive first. An order whose status was already
                            // seen is emitted at once; otherwise it waits for its status.
                            val orderStatus = mapOrderStatus.remove(response.permId)
                            if (orderStatus != null) {
                                emit(Result(response, orderStatus))
                            } else {
                                mapOpenOrders[response.permId!!] = response
                            }
                        }
                        is OrderStatusResponse -> {
                            // This is the mirror case: a status whose order is already buffered
                            // completes the pair.
                            val openOrder = mapOpenOrders.remove(response.permId)
                            if (openOrder != null) {
                                emit(Result(openOrder,response))
                            } else {
                                mapOrderStatus[response.permId!!] = response
                            }
                        }
                    }
                }
        }.toList()
    }
}
