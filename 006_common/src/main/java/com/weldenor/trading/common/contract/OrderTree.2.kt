/*
 * Wraps one or more orders, given as varargs or a list, into an OrderTree; empty input throws
 * IllegalArgumentException.
 */
package com.weldenor.trading.common.contract

fun OrderTree(vararg orders: Order): OrderTree = when {
    orders.isEmpty() -> throw IllegalArgumentException("At least one order required")
    orders.size == 1 -> OrderTree.Single(orders[0])
    else -> OrderTree.Group(orders.map { OrderTree.Single(it) })
}
fun OrderTree(orders: List<Order>): OrderTree = when {
    orders.isEmpty() -> throw IllegalArgumentException("At least one order required")
    // One order gives a bare Single rather than a one-element Group; more orders give a flat Group
    // of Singles.
    orders.size == 1 -> OrderTree.Single(orders[0])
    else -> OrderTree.Group(orders.map { OrderTree.Single(it) })
}
