package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderTreeContext
import com.weldenor.trading.common.contract.TrackedOrders
import com.weldenor.trading.ib.tws.api.TwsConnection

internal suspend fun TwsOrderManager.placeOrdersOn(
    con: TwsConnection,
    orderTree: OrderTree,
    accountId: String?,
    transmit: Boolean,
): TrackedOrders {
    // Fails with a NullPointerException when the connection has no state yet.
    val state = con.state!!
    // Reserve an order ID for every order in the tree before any order is sent.
    val orderIdMap: Map<Order, Int> = orderTree.allOrders()
        .associateWith { state.getAndIncrementNextValidId() }

    val contextMap = mutableMapOf<Order, OrderTreeContext>()

    // The nulls and zero are the root context: no parent ID or context for the tree's top order.
    placeWithOrderIds(orderTree, accountId, transmit, null, null, 0, null, orderIdMap, contextMap)

    // Untransmitted orders are tracked as NotTransmitted, without a context.
    val orderState = orderIdMap.mapValues { (order, orderId) ->
        if (transmit) {
            // The broker ID is the order ID followed by a colon, e.g. "17:" for order 17.
            OrderState.Pending("$orderId:", accountId, contextMap.getValue(order))
        } else {
            OrderState.NotTransmitted("$orderId:")
        }
    }

    // Every order in the tree appears, keyed by its Order, in both the transmitted and the
    // untransmitted case.
    return TrackedOrders(orderState)
}
