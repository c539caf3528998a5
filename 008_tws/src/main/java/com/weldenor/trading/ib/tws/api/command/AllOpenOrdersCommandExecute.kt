/*
 * Fetches every open order once. The request is sent on subscription, orders and their statuses
 * are gathered by order id, and collection stops when the end condition is met.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.takeWhile

@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun FlowCollector<AllOpenOrdersCommand.FlowItem>.allOpenOrdersExecute(
    responseFlow: SharedFlow<Result<TwsResponse>>,
    streamToTws: TwsOutputStream,
    state: TwsCommunicationState
) {
    // Both maps are local, so every call starts empty and repeated calls share no results.
    val orders = mutableMapOf<Int, OpenOrderData>()
    val statusByOrderId = mutableMapOf<Int, OrderStatusData>()

    // takeWhile ends the flow normally at the first response shouldContinueOpenOrders rejects,
    // which lets this function return; no end request is sent afterwards.
    @Suppress("DEPRECATION")
    responseFlow
        .onSubscription { requestAllOpenOrders(streamToTws, state) }
        .dewrapExceptionAndThrow()
        .takeWhile { shouldContinueOpenOrders(it) }
        .collect(
            allOpenOrdersFlowCollector(statusByOrderId, this, orders)
        )
}
