/*
 * Reads the broker's open orders over an order-positions connection and derives two views from
 * them: each order paired with its active state, and a tree of parent/child and OCA-group links.
 * fetch calls openOrders, collects allOpenOrders and converts each item to an Order once,
 * resolving leg contracts through the injected suspend resolver. Both builders take that shared
 * map, so both views hold the same Order instances. A non-null accountId limits both views to that
 * account, while null keeps every account.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.contract.AlgoStrategy
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Leg
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.TimeInForce
import com.weldenor.trading.common.contract.TrackedOrders
import com.weldenor.trading.common.contract.TradingHours
import com.weldenor.trading.ib.tws.api.command.AllOpenOrdersCommand
import com.weldenor.trading.ib.tws.api.response.OpenOrderResponse
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose

class OpenOrdersProvider(
    private val connectionProvider: ITwsConnectionProvider,
    private val contractResolver: suspend (Int) -> Contract,
) {
    suspend fun fetch(accountId: String?): Pair<OrderTree, TrackedOrders> =
        connectionProvider.withConnection(TwsPurpose.ORDER_POSITIONS) { con ->
            con.openOrders()
            val items = con.allOpenOrders()

            // Converting once here, keyed by item, keeps contract resolution to a single pass and
            // lets both builders look orders up without converting again.
            val orderByItem = items.associateWith { it.openOrder.toOrder() }
            val trackedOrders = buildPlacedOrders(items, orderByItem, accountId)
            val orderTree = reconstructOrderTree(items, orderByItem, accountId)

            orderTree to trackedOrders
        }

    private fun buildPlacedOrders(
        items: List<AllOpenOrdersCommand.FlowItem>,
        orderByItem: Map<AllOpenOrdersCommand.FlowItem, Order>,
        accountId: String?,
    ): TrackedOrders {
        // The LinkedHashMap keeps the items' order, and an Order equal to an earlier one replaces
        // that earlier entry.
        val map = LinkedHashMap<Order, OrderState.Active>()
        items.forEach { item ->
            val oo = item.openOrder
            val os = item.orderStatus
            // The non-null assertions on orderId and permId throw if the broker sent an order
            // without them, which aborts the whole fetch.
            val order = orderByItem[item]!!
            val orderId = oo.orderId!!
            val permId = oo.permId!!
            val brokerOrderId = twsBrokerId(orderId, permId)
            val context = oo.toOrderTreeContext()
            val orderState = os.mapOrderStatus(brokerOrderId, oo.account, context)
            // This filter checks the accountId of the mapped state, while the tree filters on the
            // raw account field of the open order.
            if (accountId == null || orderState.accountId == accountId) {
                map[order] = orderState
            }
        }
        return TrackedOrders(map)
    }

    private fun reconstructOrderTree(
        items: List<AllOpenOrdersCommand.FlowItem>,
        orderByItem: Map<AllOpenOrdersCommand.FlowItem, Order>,
        accountId: String?,
    ): OrderTree {
        if (items.isEmpty()) return OrderTree.empty()

        // parentId 0 means the order has no parent, and ocaGroup is null unless the order belongs
        // to a named OCA group.
        data class Node(
            val order: Order,
            val orderId: Int,
            val parentId: Int,
            val ocaGroup: String?,
            val account: String?,
        )

        // Builds a subtree recursively: a childless node becomes a leaf, and otherwise its
        // children are split into plain and OCA members. Plain subtrees come first, then one entry
        // per OCA name. For example, parent 1 with plain child 2 and OCA "g" children 3 and 4
        // gives Single(order 1, [tree 2, OcaGroup([tree 3, tree 4], "g")]).
        fun build(
            byOrderId: Map<Int, Node>,
            childrenByParent: Map<Int, List<Node>>,
            orderId: Int,
        ): OrderTree {
            // Throws IllegalStateException if the id has no node.
            val node = byOrderId[orderId]
                ?: error("Missing node $orderId")

            val children = childrenByParent[orderId] ?: emptyList()
            if (children.isEmpty()) {
                return OrderTree(node.order)
            }

            val (oca, normal) = children.partition { it.ocaGroup != null }
            val normalTrees = normal.map { build(byOrderId, childrenByParent, it.orderId) }
            val ocaTrees = oca.groupBy { it.ocaGroup }.flatMap { (g, group) ->
                if (group.size == 1) {
                    listOf(build(byOrderId, childrenByParent, group.single().orderId))
                } else {
                    listOf(
                        OrderTree.OcaGroup(
                            group.map { build(byOrderId, childrenByParent, it.orderId) },
                            g!!
                        )
                    )
                }
            }

            return OrderTree.Single(node.order, normalTrees + ocaTrees)
        }

        // A blank ocaGroup becomes null so the order counts as non-OCA, a missing parentId becomes
        // 0, and the account filter runs before any linking.
        val nodes = items.map { item ->
            val oo = item.openOrder
            val order = orderByItem[item]!!
            Node(
                order = order,
                orderId = oo.orderId!!,
                parentId = oo.parentId ?: 0,
                ocaGroup = oo.ocaGroup?.takeIf { it.isNotBlank() },
                account = oo.account,
            )
        }.filter { accountId == null || it.account == accountId }

        val byOrderId = nodes.associateBy { it.orderId }
        // Only orders with a parent are indexed here, grouped by their parent's order id.
        val childrenByParent = nodes.filter { it.parentId != 0 }.groupBy { it.parentId }
        // Roots are orders without a parent or whose parent is not among the open orders
        val rootNodes = nodes.filter { it.parentId == 0 || byOrderId[it.parentId] == null }
        // Roots are partitioned and grouped by OCA name the same way children are inside build.
        val (ocaRoots, normalRoots) = rootNodes.partition { it.ocaGroup != null }

        val normalTrees = normalRoots.map { build(byOrderId, childrenByParent, it.orderId) }
        val ocaTrees = ocaRoots.groupBy { it.ocaGroup }.flatMap { (ocaGroup, group) ->
            if (group.size == 1) {
                listOf(build(byOrderId, childrenByParent, group.single().orderId))
            } else {
                listOf(
                    OrderTree.OcaGroup(
                        group.map { build(byOrderId, childrenByParent, it.orderId) },
                        ocaGroup!!
                    )
                )
            }
        }

        val roots = normalTrees + ocaTrees
        // No roots gives an empty tree, and one root is returned unwrapped. Several roots, such as
        // two unrelated bracket orders, are wrapped in a Group.
        return when (roots.size) {
            0 -> OrderTree.empty()
            1 -> roots.single()
            else -> OrderTree.Group(roots)
        }
    }

    private suspend fun OpenOrderResponse.toOrder(): Order {
        val openOrder = this
        val contract = openOrder.contract
        // The action decides the sign of the quantity, so a SELL of 100 becomes -100 and a BUY of
        // 100 stays 100.
        val action = OrderAction.fromIb(openOrder.action!!)
        val qty = when (action) {
            OrderAction.BUY -> openOrder.totalQuantity!!
            OrderAction.SELL -> -openOrder.totalQuantity!!
        }
        val type = OrderType.fromIb(openOrder.orderType!!, openOrder.lmtPrice, openOrder.auxPrice)
        val tif = TimeInForce.fromIb(openOrder.tif!!, openOrder.goodTillDate)
        val algo = AlgoStrategy.fromIb(openOrder.algoParams)
        // outsideRth set to true maps to extended hours, and false maps to regular hours.
        val tradingHours = if(openOrder.outsideRth!!) TradingHours.EXT else TradingHours.RTH

        // Combo (BAG) orders resolve one leg per combo leg, with the ratio signed by the leg action
        val legs = if (contract.secType != "BAG") {
          // A non-combo order has one leg with ratio 1 on the order's own contract.
          listOf(Leg(1, contractResolver(contract.conId!!)))
        } else {
          val comboLegs = openOrder.comboLegs.comboLegs
          comboLegs.map { leg ->
            val legAction = OrderAction.fromIb(leg.action!!)
            val ratio = leg.ratio!!
            // A SELL leg with ratio 2 becomes -2, while a BUY leg keeps its positive ratio.
            val signedRatio = if (legAction == OrderAction.SELL) -ratio else ratio
            Leg(signedRatio, contractResolver(leg.conId!!))
          }
        }

        return Order(
            legs = legs,
            quantity = qty,
            orderType = type,
            tif = tif,
            tradingHours = tradingHours,
            algoStrategy = algo,
            orderRef = openOrder.orderRef,
        )
    }
}
