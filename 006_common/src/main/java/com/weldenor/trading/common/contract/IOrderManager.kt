package com.weldenor.trading.common.contract

import kotlinx.coroutines.flow.SharedFlow

/**
 * Manage orders.
 */
public interface IOrderManager {
    /**
     * Stream of order state updates. A SharedFlow never completes, so collectors run until
     * cancelled, and they only receive states emitted while they are collecting.
     */
    public val stateChanges: SharedFlow<OrderState>

    /**
     * Decides whether a broker ID carried by an event in stateChanges refers to the order tracked
     * under trackedBrokerId. Use this check when matching incoming states to tracked orders.
     */
    public fun belongsTo(eventBrokerId: String, trackedBrokerId: String): Boolean

    /**
     * Place [orderTree]
     *
     * @param accountId account ID to place order for
     * @param transmit should the order be transmitted to the broker or not.
     * @return placed order with their broker ID's
     */
    public suspend fun place(
        orderTree: OrderTree,
        accountId: String? = null,
        transmit: Boolean = true,
    ): TrackedOrders

    /**
     * Fetch all open and working orders
     *
     * @return the open order tree with its tracked orders
     */
    public suspend fun fetchOpen(accountId: String? = null): Pair<OrderTree, TrackedOrders>

    /**
     * Return last state of [orderState]
     */
    public suspend fun currentState(orderState: OrderState): OrderState

    /**
     * Return the last state of placed orders
     *
     * @return [placedOrders] with updated results
     */
    public suspend fun currentState(placedOrders: TrackedOrders): TrackedOrders

    /**
     * Replace existing order state with a new order state. New order doesn't need to have same type as existing order.
     *
     * You don't need to call cancel on existing order before calling replace, but it needs to be [OrderState.Active] otherwise exception is thrown
     *
     * For [OrderTypes.OneCancelsAll] at least one leg needs to have same order type as existing order.
     *
     * @param existingOrderState [OrderState] to be replaced
     * @param newOrder new order to replace [existingOrderState] with.
     * @return new [OrderState] of replaced [existingOrderState] or exception.
     */
    public suspend fun replace(existingOrderState: OrderState.Active, newOrder: Order): OrderState

    /** Cancel an [OrderState.Active] order */
    public suspend fun cancel(orderState: OrderState.Active)
}
