/*
 * Places an OrderTree on a TWS connection in two walks: collectOrderIds reserves one order id per
 * Single from the shared TwsCommunicationState, then placeWithOrderIds sends every order with its
 * pre-assigned id, parent id, OCA group and transmit flag. placeWithOrderIds needs a map that
 * collectOrderIds filled for the same tree. preCacheContracts fetches leg contract details ahead
 * of placement. The remaining helpers encode broker ids as "orderId:permId", map TWS status
 * strings onto OrderState.Active and refresh an active order from open orders or executions.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.PlacedOrders
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager

// --- OrderTree.place(con) ---

suspend fun OrderTree.place(
    con: TwsConnection,
    accountId: String? = null,
    transmit: Boolean = true,
): PlacedOrders = con.executeCommand(PlaceOrderTreeCommand(this, con, accountId, transmit))

// --- Order.place(con) ---

suspend fun Order.place(
    con: TwsConnection,
    accountId: String? = null,
    transmit: Boolean = true,
): OrderState {
    // A childless Single reuses the tree path, and its state is then looked up by this same order.
    val tree = OrderTree.Single(this)
    val result = tree.place(con, accountId, transmit)
    return result.getState(this) ?: error("Order not found in PlacedOrders")
}

// --- OrderTree order id collection and placement ---

// Walk tree, assigning a nextValidId to each Single; store in map
fun OrderTree.collectOrderIds(state: TwsCommunicationState, orderIdMap: MutableMap<Order, Int>) {
    when (this) {
        is OrderTree.Single -> {
            // Ids are taken parent first, then children in order: with next id 100, a Single with
            // two children gets 100 and its children 101 and 102. Groups take no id.
            val id = state.getAndIncrementNextValidId()
            orderIdMap[order] = id
            children.forEach { it.collectOrderIds(state, orderIdMap) }
        }
        is OrderTree.Group -> children.forEach { it.collectOrderIds(state, orderIdMap) }
        is OrderTree.OcaGroup -> children.forEach { it.collectOrderIds(state, orderIdMap) }
    }
}

// Walk tree, place each order using pre-assigned order ids, set transmit flags correctly
suspend fun OrderTree.placeWithOrderIds(
    tws: TwsConnection,
    accountId: String?,
    transmit: Boolean,
    parentId: Int?,
    ocaGroup: String?,
    ocaType: Int,
    ocaLastOrder: Order?,
    orderIdMap: Map<Order, Int>,
) {
    when (this) {
        is OrderTree.Single -> {
            // Throws if collectOrderIds did not run over this tree with this map.
            val orderId = orderIdMap[order]!!
            val effectiveOcaGroup = ocaGroupName ?: ocaGroup
            // Any own or inherited OCA group forces type 1; otherwise the passed ocaType is kept,
            // which is 0 below a Single.
            val effectiveOcaType = if (effectiveOcaGroup != null) 1 else ocaType

            // For OCA children with a parent, only the last order of the OCA group may transmit

            val hasParent = parentId != null && parentId != 0
            val isOcaLast = effectiveOcaGroup != null && hasParent && ocaLastOrder != null && order == ocaLastOrder
            // An order with children never transmits itself, so its last child carries the
            // transmit. In an OCA group under parent P with members A and B, A goes with false and
            // B, the last, with true.
            val orderTransmit = if (effectiveOcaGroup != null && hasParent) {
                isOcaLast && transmit && children.isEmpty()
            } else {
                transmit && children.isEmpty()
            }

            // outsideRth is always false on this path.
            IbOrder(order, accountId).placeOrderInternal(
                tws,
                transmit = orderTransmit,
                outsideRth = false,
                parentId = parentId ?: 0,
                ocaGroupName = effectiveOcaGroup,
                ocaType = effectiveOcaType,
                orderId = orderId,
            )

            // Children take this order's id as their parent and drop any OCA settings. For a
            // parent with stop and target children, the parent and stop go with false and only the
            // target goes with true.
            children.forEach { child ->
                child.placeWithOrderIds(tws, accountId, transmit && child === children.last(), orderId, null, 0, null, orderIdMap)
            }
        }
        is OrderTree.Group -> {
            children.forEach { child ->
                val childTransmit = transmit && (parentId == null || parentId == 0 || child === children.last())
                child.placeWithOrderIds(tws, accountId, childTransmit, parentId, ocaGroup, ocaType, ocaLastOrder, orderIdMap)
            }
        }
        is OrderTree.OcaGroup -> {
            // OCA last order = rightmost leaf in tree walk
            val lastOrder = lastOrder()
            // The group's own name overrides any inherited group, and the last order is found
            // across the whole OCA subtree.
            children.forEach { child ->
                child.placeWithOrderIds(tws, accountId, transmit, parentId, name, 1, lastOrder, orderIdMap)
            }
        }
    }
}

// Pre-fetch contract details for all orders in the tree
suspend fun OrderTree.preCacheContracts(twsContractManager: TwsContractManager) {
    when (this) {
        is OrderTree.Single -> {
            // Contracts are fetched one after another, this order's legs before its children.
            order.legs.forEach { leg ->
                twsContractManager.fetchContractDetails(leg.contract)
            }
            children.forEach { it.preCacheContracts(twsContractManager) }
        }
        is OrderTree.Group -> children.forEach { it.preCacheContracts(twsContractManager) }
        is OrderTree.OcaGroup -> children.forEach { it.preCacheContracts(twsContractManager) }
    }
}

// Walk tree, find rightmost-deepest leaf order
private fun OrderTree.lastOrder(): Order? = when (this) {
    is OrderTree.Single -> children.lastOrNull()?.lastOrder() ?: order
    is OrderTree.Group -> children.lastOrNull()?.lastOrder()
    is OrderTree.OcaGroup -> children.lastOrNull()?.lastOrder()
}

// --- TWS error code and id helpers ---

fun isOrderError(errorCode: Int?): Boolean = errorCode != null && errorCode >= 10_000

/**
 * twsBrokerId(12, 345) gives "12:345"; twsOrderId reads back 12 and twsPermId reads back 345. Text
 * without a colon parses whole in both, and non-numeric parts throw NumberFormatException.
 */
fun twsBrokerId(orderId: Int, permId: Int): String = "$orderId:$permId"

fun String.twsOrderId(): Int = substringBefore(":").toInt()

fun String.twsPermId(): Int = substringAfter(":").toInt()

// --- OrderState.Active operations ---

suspend fun OrderState.Active.replace(newOrder: Order, con: TwsConnection): OrderState =
    con.executeCommand(ReplaceOrderCommand(this, newOrder, con))

suspend fun OrderState.Active.refresh(con: TwsConnection): OrderState {
    // Matching is by permId, not by orderId.
    val permId = brokerId.twsPermId()

    // Check open orders first
    val openOrders = con.allOpenOrders()
    // Open orders are checked first, so a live status wins over executions.
    val openMatch = openOrders.find { it.openOrder.permId == permId }
    if (openMatch != null) {
        val status = openMatch.orderStatus
        return mapOrderStatus(brokerId, openMatch.openOrder.account, status.status, status.filled, status.remaining, status.avgFillPrice)
    }

    // Check executions
    val executions = con.getExecutions()
    // Picks the execution with the largest cumulative quantity: cumQty 3 and 5 give 5.
    val execMatch = executions.filter { it.permId == permId }.maxByOrNull { it.cumQty }
    if (execMatch != null) {
        return OrderState.Active.Filled(
            brokerId = brokerId,
            accountId = execMatch.account,
            avgFillPrice = execMatch.avgPrice ?: execMatch.price,
            totalFilledAmount = execMatch.cumQty,
        )
    }

    // Reached only when neither open orders nor executions hold the permId.
    return OrderState.NotFound
}

fun mapOrderStatus(
    brokerId: String,
    accountId: String?,
    status: String?,
    filled: XBigNum?,
    remaining: XBigNum?,
    avgFillPrice: XBigNum?,
): OrderState.Active =
    when {
        // Branch order matters. A remaining of zero maps to Filled whatever the status, so
        // "Cancelled" with remaining 0 becomes Filled. Null prices and amounts become zero.
        status == "Filled" || remaining == XBigNum.ZERO -> OrderState.Active.Filled(
            brokerId = brokerId,
            accountId = accountId,
            avgFillPrice = avgFillPrice ?: XBigNum.ZERO,
            totalFilledAmount = filled ?: XBigNum.ZERO,
        )
        // This is checked before the cancel branch, so a cancelled order with filled 2 and
        // remaining 3 maps to PartiallyFilled.
        filled != null && filled > XBigNum.ZERO && remaining != null && remaining > XBigNum.ZERO -> OrderState.Active.PartiallyFilled(
            brokerId = brokerId,
            accountId = accountId,
            totalFilledAmount = filled,
            remaining = remaining,
            avgFillPrice = avgFillPrice ?: XBigNum.ZERO,
        )
        // PendingCancel stays Submitted, since the order may still fill.
        status == "Cancelled" || status == "ApiCancelled" ->
            OrderState.Active.Cancelled(brokerId, accountId)
        // Null or unrecognised statuses fall through to Pending.
        status == "Submitted" || status == "PendingCancel" ->
            OrderState.Active.Submitted(brokerId, accountId)
        else ->
            OrderState.Active.Pending(brokerId, accountId)
    }
