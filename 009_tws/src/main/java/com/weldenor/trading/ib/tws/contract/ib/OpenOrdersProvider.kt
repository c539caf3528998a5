/*
 * Reads the open orders over one TWS connection and turns them into two views: a parent/child
 * OrderTree and a PlacedOrders map from each order to its active state. Each response item is
 * converted to a common Order once, with contracts looked up through the injected resolver. Both
 * builders then read orders from that shared map. Either view can be narrowed to one account, and
 * a null account id keeps all orders. The tree links children to parents by orderId and parentId
 * and wraps siblings that share an OCA group.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.AlgoStrategy
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Leg
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.PlacedOrders
import com.weldenor.trading.common.contract.TimeInForce
import com.weldenor.trading.common.contract.TradingHours
import com.weldenor.trading.ib.tws.api.command.AllOpenOrdersCommand
import com.weldenor.trading.ib.tws.api.response.OpenOrderResponse
import com.weldenor.trading.ib.tws.order.OrderAction
import com.weldenor.trading.ib.tws.order.fromIb
import com.weldenor.trading.ib.tws.order.mapOrderStatus
import com.weldenor.trading.ib.tws.order.twsBrokerId

/**
 * contractResolver is called once per non-combo order and once per combo leg, so a slow resolver
 * slows the whole fetch.
 */
class OpenOrdersProvider(
    private val connectionProvider: ITwsConnectionProvider,
    private val contractResolver: suspend (conId: Int) -> Contract,
) {
    /**
     * Fetch open orders and return `(OrderTree, PlacedOrders)`.
     *
     * The conversion is performed once per `AllOpenOrdersCommand.FlowItem` and the
     * resulting `com.weldenor.trading.common.contract.Order` instances are reused when building both the `OrderTree` and
     * the `PlacedOrders` mapping, so both views are derived from the same data.
     */
    suspend fun fetch(accountId: String?): Pair<OrderTree, PlacedOrders> =
        connectionProvider.withConnection(TwsPurpose.ORDER_POSITIONS) { con ->
            con.openOrders()
            val items = con.allOpenOrders()

            // Single pass conversion — memoise common orders per FlowItem
            val orderByItem: Map<AllOpenOrdersCommand.FlowItem, Order> =
                items.associateWith { toOrder(it.openOrder) }

            val placed = buildPlacedOrders(items, orderByItem, accountId)
            val tree = reconstructOrderTree(items, orderByItem, accountId)
            tree to placed
        }

    private fun buildPlacedOrders(
        items: List<AllOpenOrdersCommand.FlowItem>,
        orderByItem: Map<AllOpenOrdersCommand.FlowItem, Order>,
        accountId: String?
    ): PlacedOrders {
        // LinkedHashMap keeps the response order, and an Order equal to an earlier key replaces
        // that key's state.
        val map = LinkedHashMap<Order, OrderState.Active>()
        items.forEach { item ->
            val openRsp = item.openOrder
            val statusRsp = item.orderStatus
            val order = orderByItem[item]!!
            // A null orderId or permId throws NullPointerException and aborts the whole fetch.
            val brokerOrderId = twsBrokerId(openRsp.orderId!!, openRsp.permId!!)

            val state: OrderState.Active =
                mapOrderStatus(
                    brokerId = brokerOrderId,
                    accountId = openRsp.account,
                    status = statusRsp.status,
                    filled = statusRsp.filled,
                    remaining = statusRsp.remaining,
                    avgFill = statusRsp.avgFillPrice,
                )

            // The filter uses the account carried in the mapped state, so an order from another
            // account is converted but never stored.
            if (accountId == null || state.accountId == accountId) {
                map[order] = state
            }
        }
        return PlacedOrders(map)
    }

    private fun reconstructOrderTree(
        items: List<AllOpenOrdersCommand.FlowItem>,
        orderByItem: Map<AllOpenOrdersCommand.FlowItem, Order>,
        accountId: String?
    ): OrderTree {
        // This exit covers only an empty item list; if the account filter removes every node, the
        // result is an empty Group instead.
        if (items.isEmpty()) return OrderTree.empty()

        val nodes = items
            .map { item ->
                val open = item.openOrder
                val order = orderByItem[item]!!
                Node(
                    order = order,
                    orderId = open.orderId!!,
                    parentId = open.parentId ?: 0,
                    ocaGroup = open.ocaGroup,
                    account = open.account
                )
            }
            .filter { accountId == null || it.account == accountId }

        // If two nodes share an orderId, associateBy keeps the last one.
        val byId = nodes.associateBy { it.orderId }
        // A parentId of 0, including a null parentId mapped to 0 above, means no parent, so such
        // nodes are never listed as children.
        val childrenByParent = nodes.filter { it.parentId != 0 }.groupBy { it.parentId }

        // Recursively builds the subtree rooted at orderId: children without an OCA group become
        // nested trees, and OCA children are bucketed by group name.
        fun buildTree(orderId: Int): OrderTree {
            val node = byId[orderId] ?: error("Missing node $orderId")
            val children = childrenByParent[orderId].orEmpty()

            // A leaf returns the plain OrderTree(order) form rather than a Single with an empty
            // child list.
            if (children.isEmpty()) return OrderTree(node.order)

            val (ocaChildren, normalChildren) = children.partition { it.ocaGroup != null }

            val nested = normalChildren.map { buildTree(it.orderId) }

            val ocaTrees: List<OrderTree> = ocaChildren
                .groupBy { it.ocaGroup }
                .flatMap { (group, members) ->
                    if (members.size == 1) {
                        // A single-member group gets no OCA wrapper; for example, children A and B
                        // in group "x" and C in group "y" give OcaGroup([A, B], "x") plus C's own
                        // subtree.
                        listOf(buildTree(members.single().orderId))
                    } else {
                        val sub = members.map { buildTree(it.orderId) }
                        // The group is non-null here because only children with an ocaGroup reach
                        // this branch.
                        listOf(OrderTree.OcaGroup(sub, group!!))
                    }
                }

            // Non-OCA subtrees come first, then OCA trees in groupBy's first-seen order.
            return OrderTree.Single(node.order, nested + ocaTrees)
        }
        // Roots are orders without a parent or whose parent is not among the nodes
        return OrderTree.Group(
            nodes
                .filter { it.parentId == 0 || byId[it.parentId] == null }
                .map { buildTree(it.orderId) }
        )
    }

    /**
     * A null action, totalQuantity, orderType, tif or outsideRth throws NullPointerException.
     */
    private suspend fun toOrder(response: OpenOrderResponse): Order {
        val contract = response.contract
        val direction = OrderAction.fromIb(response.action!!)
        // The quantity is signed by direction: a SELL of totalQuantity 5 gives -5, and a BUY gives
        // 5.
        val absQty = when (direction) {
            OrderAction.BUY -> response.totalQuantity!!
            OrderAction.SELL -> -response.totalQuantity!!
        }
        val type = OrderType.fromIb(response.orderType!!, response.lmtPrice, response.auxPrice)
        val tif = TimeInForce.fromIb(response.tif!!, response.goodTillDate)
        val strategy = AlgoStrategy.fromIb(response.algoParams)
        val hours = if (response.outsideRth!!) TradingHours.EXT else TradingHours.RTH

        // BAG orders resolve each combo leg's conId and never the order's own contract.
        return if (contract.secType == "BAG") {
            val resolvedLegs = response.comboLegs.comboLegs.map { ib ->
                val action = OrderAction.fromIb(ib.action!!)
                // The leg quantity is the ratio signed by the leg action; for example, ratio 2 on
                // a SELL leg gives -2.
                val qty = ib.ratio!! * when (action) { OrderAction.SELL -> -1 else -> 1 }
                val resolved = contractResolver(ib.conId!!)
                Leg(qty, resolved)
            }
            Order(resolvedLegs, absQty, type, tif, baseMetaData = hours, algoStrategy = strategy, refTag = response.orderRef)
        } else {
            // A non-combo order needs a conId on the response contract, or the call throws.
            val resolved = contractResolver(contract.conId!!)
            Order(resolved, absQty, type, tif, baseMetaData = hours, algoStrategy = strategy, refTag = response.orderRef)
        }
    }
}
