/*
 * Holds a fixed map from each order to its last-known state and derives filtered views from it on
 * every read. Fresh snapshots come from ContractManager.orders.currentState, and live updates come
 * from filtering that source's shared stateChanges stream down to the broker ids held here.
 */
package com.weldenor.trading.common.contract

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter

/**
 * Snapshot of orders with their last-known state.
 *
 * Use [currentState] to refresh all states.
 * Use [stateChanges] to react to order state transitions.
 */
class TrackedOrders constructor(
    private val entries: Map<Order, OrderState>
) {
    val orders: List<Order> get() = entries.keys.toList()

    fun getState(order: Order): OrderState? = entries[order]

    /**
     * The cast cannot fail because filterValues has already kept only Active values.
     */
    val active: Map<Order, OrderState.Active>
        get() = entries.filterValues { it is OrderState.Active }
            .mapValues { it.value as OrderState.Active }

    val rejected: Map<Order, OrderState.Rejected>
        get() = entries.filterValues { it is OrderState.Rejected }
            .mapValues { it.value as OrderState.Rejected }

    /**
     * An empty snapshot yields true, since all() over no values is true.
     */
    val allSuccessful: Boolean
        get() = entries.values.all { it is OrderState.Active }

    /**
     * If several active entries share a broker id, the first one in iteration order wins.
     */
    fun findByBrokerId(brokerId: String): Pair<Order, OrderState.Active>? =
        active.entries.firstOrNull { it.value.brokerId == brokerId }
            ?.let { it.key to it.value }

    suspend fun currentState(): TrackedOrders? =
        ContractManager.orders.currentState(this)

    /**
     * An untracked order gives an empty flow instead of null.
     */
    fun stateFlow(order: Order): Flow<OrderState> =
        getState(order)?.stateFlow() ?: emptyFlow()

    val stateChanges: Flow<OrderState>
        get() {
            // NotFound entries carry no broker id and so can never match incoming states.
            val trackedBrokerIds = entries.values.mapNotNull {
                when (it) {
                    is OrderState.NotTransmitted -> it.brokerId
                    is OrderState.Active -> it.brokerId
                    is OrderState.Rejected -> it.brokerId
                    is OrderState.NotFound -> null
                }
            }
            // Skips subscribing to the source when nothing could match.
            if (trackedBrokerIds.isEmpty()) return emptyFlow()

            val ordersSource = ContractManager.orders
            return ordersSource.stateChanges.filter { state ->
                val brokerId = when (state) {
                    is OrderState.Active -> state.brokerId
                    is OrderState.Rejected -> state.brokerId
                    is OrderState.NotTransmitted -> state.brokerId
                    is OrderState.NotFound -> return@filter false
                }
                // A state passes when belongsTo accepts it against any tracked id, so the test is
                // not plain string equality.
                trackedBrokerIds.any { sourceOrderBrokerId ->
                    ordersSource.belongsTo(brokerId, sourceOrderBrokerId)
                }
            }
        }
}
