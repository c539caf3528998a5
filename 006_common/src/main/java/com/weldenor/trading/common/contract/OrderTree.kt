/*
 * Models orders as an immutable tree: a Single holds one order plus child trees, a Group only
 * bundles children, and an OcaGroup bundles at least two children under a non-blank name with an
 * overfill-protection flag. Companion builders wrap bare orders in childless Singles. The bracket
 * builders nest a two-child OcaGroup under an entry order. allOrders flattens the tree with
 * parents first, and place hands any node to ContractManager.orders.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import kotlin.uuid.Uuid

sealed interface OrderTree {
    val children: List<OrderTree>

    /**
     * Pre-order traversal: Single(A, [Group([Single(B), Single(C)])]) yields [A, B, C]. Group and
     * OcaGroup add only their descendants, so empty() yields an empty list.
     */
    fun allOrders(): List<Order> = when (this) {
        is Single -> listOf(order) + children.flatMap { it.allOrders() }
        else -> children.flatMap { it.allOrders() }
    }

    suspend fun place(
        accountId: String? = null,
        transmit: Boolean = true,
    ): TrackedOrders = ContractManager.orders.place(this, accountId, transmit)

    data class Single(
        val order: Order,
        override val children: List<OrderTree> = emptyList(),
        val ocaGroupName: String? = null,
    ) : OrderTree

    data class Group(
        override val children: List<OrderTree>,
    ) : OrderTree

    data class OcaGroup(
        override val children: List<OrderTree>,
        val name: String = Uuid.random().toString(),
        val withOverfillProtection: Boolean = true,
    ) : OrderTree {
        init {
            require(name.isNotBlank()) { "OCA group name must not be blank" }
            // A single child fails here with IllegalArgumentException, and so do the oca builders
            // when given fewer than two items.
            require(children.size >= 2) { "OCA group must have at least 2 children" }
        }
    }

    companion object {
        fun group(vararg orders: Order) = Group(orders.map { Single(it) })
        fun group(vararg trees: OrderTree) = Group(trees.toList())

        fun oca(
            vararg orders: Order,
            name: String = Uuid.random().toString(),
            withOverfillProtection: Boolean = true,
        ) = OcaGroup(orders.map { Single(it) }, name, withOverfillProtection)

        fun oca(
            vararg trees: OrderTree,
            name: String = Uuid.random().toString(),
            withOverfillProtection: Boolean = true,
        ) = OcaGroup(trees.toList(), name, withOverfillProtection)

        /**
         * The two-child check applies only to OcaGroup, so a childless Group is valid.
         */
        fun empty(): OrderTree = Group(emptyList())

        /**
         * IBKR bracket: entry parent, with TP + SL children sharing OCA group.
         * TP and SL must be provided as complete Orders (including quantity, tif, etc).
         */
        fun bracket(
            entry: Order,
            takeProfit: Order,
            stopLoss: Order,
            ocaName: String = Uuid.random().toString(),
        ): Single {
            val children = listOf(
                Single(takeProfit),
                Single(stopLoss),
            )
            // The OcaGroup is built with withOverfillProtection = false, unlike the OcaGroup
            // default of true.
            return Single(entry, OcaGroup(children, name = ocaName, withOverfillProtection = false).let { listOf(it) })
        }

        /**
         * Convenience: creates a bracket from a simple OCO spec. TP and SL are created
         * with opposite quantity relative to the entry.
         */
        fun bracket(
            entry: Order,
            takeProfitLimitPrice: XBigNum,
            takeProfitTif: TimeInForce = TimeInForce.GTC,
            takeProfitTradingHours: TradingHours = TradingHours.EXT,
            stopLossPrice: XBigNum,
            stopLossTif: TimeInForce = TimeInForce.GTC,
            stopLossTradingHours: TradingHours = TradingHours.RTH,
            ocaName: String = Uuid.random().toString(),
            takeProfitOrderRef: String? = entry.orderRef?.let { "$it-TP" },
            stopLossOrderRef: String? = entry.orderRef?.let { "$it-SL" },
        ): Single {
            // The copy keeps every other entry field and negates the quantity, so an entry of 100
            // gives exits of -100. An entry orderRef "X" gives "X-TP" and "X-SL" by default.
            val takeProfit = entry.copy(
                quantity = -entry.quantity,
                orderType = OrderType.Limit(takeProfitLimitPrice),
                tif = takeProfitTif,
                tradingHours = takeProfitTradingHours,
                orderRef = takeProfitOrderRef,
            )
            val stopLoss = entry.copy(
                quantity = -entry.quantity,
                orderType = OrderType.Stop(stopLossPrice),
                tif = stopLossTif,
                tradingHours = stopLossTradingHours,
                orderRef = stopLossOrderRef,
            )
            return bracket(entry, takeProfit, stopLoss, ocaName)
        }
    }
}
