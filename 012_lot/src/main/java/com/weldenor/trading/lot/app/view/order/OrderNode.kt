/*
 * Turns order-tree data into rows of display strings for a JavaFX table, with one factory for each
 * kind of row. Every column is a SimpleStringProperty that starts empty, so each factory sets only
 * the columns its row shows and the rest render blank. Order rows also read tracking state from
 * TrackedOrders, and they look up a strategy name in the database through the order reference, so
 * building one runs a query.
 */
package com.weldenor.trading.lot.app.view.order

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Leg
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.TrackedOrders
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.lot.business.entity.query.QOrderDB

import javafx.beans.property.SimpleStringProperty

/** A row in the hierarchical order table: the root, an OCA group header, an order or one of its legs. */
class OrderNode(
    val isOrder: Boolean,
    var isInactive: Boolean = false,
    val brokerId: String? = null,
    val orderTree: OrderTree? = null,
    val underlying: Underlying? = null,
    var treePrefix: String = "",
    val side: SimpleStringProperty = SimpleStringProperty(""),
    val qty: SimpleStringProperty = SimpleStringProperty(""),
    val ticker: SimpleStringProperty = SimpleStringProperty(""),
    val strike: SimpleStringProperty = SimpleStringProperty(""),
    val right: SimpleStringProperty = SimpleStringProperty(""),
    val expiration: SimpleStringProperty = SimpleStringProperty(""),
    val orderType: SimpleStringProperty = SimpleStringProperty(""),
    val status: SimpleStringProperty = SimpleStringProperty(""),
    val strategie: SimpleStringProperty = SimpleStringProperty(""),
    val ref: SimpleStringProperty = SimpleStringProperty(""),
) {
    /**
     * Rows are built through these factories. After construction only isInactive and treePrefix
     * can be reassigned.
     */
    companion object {
        /**
         * The root has no tree, contract or text, and isOrder is false.
         */
        fun root() = OrderNode(isOrder = false)

        /**
         * Group headers show the fixed text "OCA" in the side column and the group name in the ref
         * column, while underlying and brokerId stay null.
         */
        fun ocaGroup(tree: OrderTree.OcaGroup) = OrderNode(
            isOrder = false,
            orderTree = tree,
            side = SimpleStringProperty("OCA"),
            ref = SimpleStringProperty(tree.name),
        )

        /**
         * Leg rows also set isOrder to true. They differ from order rows by a null orderTree and
         * brokerId and by empty status and type columns.
         */
        fun fromLeg(leg: Leg, display: ContractDisplay): OrderNode {
            // Positive quantities get an explicit sign: 2 becomes "+2", -1 stays "-1", and 0 shows
            // as "0" with no sign.
            val qtyStr = if (leg.quantity > 0) "+${leg.quantity}" else "${leg.quantity}"
            // An Underlying contract is used as is and an Option gives its underlying. Any other
            // contract leaves the underlying null.
            val underlying = when (val c = leg.contract) {
                is Underlying -> c
                is Option -> c.underlying
                else -> null
            }
            return OrderNode(
                isOrder = true,
                underlying = underlying,
                qty = SimpleStringProperty(qtyStr),
                ticker = SimpleStringProperty(display.ticker),
                strike = SimpleStringProperty(display.strike),
                right = SimpleStringProperty(display.right),
                expiration = SimpleStringProperty(display.expiration),
            )
        }

        fun fromOrder(order: Order, placed: TrackedOrders, displayContract: ContractDisplay, tree: OrderTree.Single): OrderNode {
            val sideStr = ""
            // Uses the same sign rule as legs, compared against XBigNum.ZERO, so a quantity of 10
            // renders as "+10".
            val qtyStr = if (order.quantity > XBigNum.ZERO) "+${order.quantity}" else "${order.quantity}"
            // This when has no else branch, so a new OrderType subtype must be added here. For
            // example, a stop-limit with stop 50 and limit 49.5 renders as "STP LMT 50/49.5".
            val typeStr = when (val t = order.orderType) {
                is OrderType.Market -> "MKT"
                is OrderType.Limit -> "LMT ${t.limitPrice}"
                is OrderType.Stop -> "STP ${t.stopPrice}"
                is OrderType.StopLimit -> "STP LMT ${t.stopPrice}/${t.limitPrice}"
                is OrderType.Custom -> t.toString()
            }
            // A single state lookup feeds isInactive, brokerId and status, so all three come from
            // the same result.
            val state = placed.getState(order)

            // For multi-leg orders the underlying comes from the first leg only, and an order with
            // no legs gets null.
            val underlying = if (order.legs.size == 1) {
                val c = order.legs.single().contract
                when (c) {
                    is Underlying -> c
                    is Option -> c.underlying
                    else -> null
                }
            } else if (order.legs.size > 1) {
                val c = order.legs.first().contract
                when (c) {
                    is Underlying -> c
                    is Option -> c.underlying
                    else -> null
                }
            } else {
                null
            }
            // The strategy column stays empty when the order has no orderRef, or when the lookup
            // or any step of the trade-to-strategy chain returns null.
            return OrderNode(
                isOrder = true,
                isInactive = state.isInactive(),
                brokerId = state.extractBrokerId(),
                orderTree = tree,
                underlying = underlying,
                side = SimpleStringProperty(sideStr),
                qty = SimpleStringProperty(qtyStr),
                ticker = SimpleStringProperty(displayContract.ticker),
                strike = SimpleStringProperty(displayContract.strike),
                right = SimpleStringProperty(displayContract.right),
                expiration = SimpleStringProperty(displayContract.expiration),
                orderType = SimpleStringProperty(typeStr),
                status = SimpleStringProperty(state.formatStatus()),
                strategie = SimpleStringProperty((order.orderRef?.let { QOrderDB().ident.eq(it).findOne() })?.getTrade()?.getStrategy()?.name ?: ""),
                ref = SimpleStringProperty(order.orderRef ?: ""),
            )
        }
    }
}
