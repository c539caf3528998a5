/*
 * Gives every order of a tree its own order ID, hands the tree to the manager for sending, and
 * returns a TrackedOrders map whose starting states depend on whether the orders were transmitted.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderTreeContext
import com.weldenor.trading.common.contract.TrackedOrders
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.TwsDisconnectedException

internal suspend fun TwsConnection.placeOrders(
    manager: TwsOrderManager,
    orderTree: OrderTree,
    accountId: String,
    transmit: Boolean,
): TrackedOrders {
    // Without an active transport, no IDs are reserved and nothing is sent.
    val transport =
        transport() ?: throw TwsDisconnectedException("place: keine aktive TWS-Verbindung")
    // Reserves one ID per order from the transport's state before anything is sent.
    val orderIdMap = orderTree.allOrders().associateWith { transport.state.getAndIncrementNextValidId() }
    val contextMap = mutableMapOf<Order, OrderTreeContext>()
    val sent = mutableListOf<Map.Entry<Int, OrderPlaceErrorException>>()
    manager.placeWithOrderIds(
        orderTree,
        accountId,
        transmit,
        null,
        null,
        0,
        null,
        orderIdMap,
        contextMap,
        transport,
        sent
    )

    // Anfangszustand je Order: Pending bei Übertragung, sonst NotTransmitted
    val trackedOrders = orderIdMap.mapValues { (order, orderId) ->
        if (transmit) {
            // Pending needs the context that placeWithOrderIds stored for this order, and getValue
            // throws if none was recorded.
            OrderState.Pending("$orderId:", accountId, contextMap.getValue(order))
        } else {
            OrderState.NotTransmitted("$orderId:")
        }
    }.let { TrackedOrders(it) }

    return trackedOrders
}
