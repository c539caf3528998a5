/*
 * Groups a parent order with one or more child orders that share one OCA group name, and places
 * them on a TWS connection. The place method reserves a new id for the parent and sends it without
 * transmitting. It then reserves an id for each child and sends the child with the parent id,
 * group name and OCA type. The result is a new OcaGroup that carries the assigned ids and keeps
 * the same group name.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.ib.tws.api.TwsConnection
import kotlin.uuid.Uuid

data class OcaGroup(

    val parent: Order,
    val children: List<Order>,

    val ocaGroup: String = Uuid.random().toString(),

) {
    init {
        require(children.isNotEmpty()) { "At least one child required" }
    }

    /**
     * These return the earliest child in list order whose type matches, or null when there is
     * none.
     */
    val firstMarketChild get() = children.firstOrNull { it.orderType is OrderType.Market }
    val firstLimitChild get() = children.firstOrNull { it.orderType is OrderType.Limit }
    val firstStopChild get() = children.firstOrNull { it.orderType is OrderType.Stop }
    val firstStopLimitChild get() = children.firstOrNull { it.orderType is OrderType.StopLimit }

    suspend fun place(con: TwsConnection, transmit: Boolean = true, ocaType: Int = 1): OcaGroup {
        // Ids come from one shared counter, so a parent given 100 means children get 101, 102 and
        // so on.
        val parentId = con.state!!.getAndIncrementNextValidId()
        parent.placeOrderInternal(con, false, false, 0, null, 0, parentId)
        val placedChildren = children.mapIndexed { idx, child ->
            val childId = con.state!!.getAndIncrementNextValidId()
            // only the last child transmits, releasing the whole group at once
            child.placeOrderInternal(
                con,
                idx == children.lastIndex && transmit,
                false,
                parentId,
                ocaGroup,
                ocaType,
                childId,
            )
            // Copies carry the assigned ids, while the receiver keeps its original orders.
            child.copy(id = childId)
        }
        return OcaGroup(
            parent = parent.copy(id = parentId),
            children = placedChildren,
            ocaGroup = ocaGroup,
        )
    }
}
