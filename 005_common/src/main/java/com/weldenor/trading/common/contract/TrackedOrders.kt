package com.weldenor.trading.common.contract

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emptyFlow

/**
 * Aggregation of tracked orders from one or more contract calls.
 *
 * @property entries Map of orders to their states
 */
class TrackedOrders internal constructor(
    private val entries: Map<Order, OrderState>
) {

    /**
     * Get all tracked orders.
     */
    fun getOrders(): List<Order> = entries.keys.toList()

    /**
     * Get the state of a particular order.
     *
     * @param order Order to look up
     * @return State of the order, or null if it is not tracked here
     */
    fun getState(order: Order): OrderState? = entries[order]

    /**
     * Get all active orders that were successfully sent to broker.
     */
    fun getActive(): Map<Order, OrderState.Active> =
        entries.filterValues { it is OrderState.Active }
               .mapValues { it.value as OrderState.Active }

    /**
     * Get all rejected orders.
     */
    fun getRejected(): Map<Order, OrderState.Rejected> =
        entries.filterValues { it is OrderState.Rejected }
               .mapValues { it.value as OrderState.Rejected }

    /**
     * Check if all orders were successfully submitted.
     *
     * Returns false if any orders are not transmitted, not found, or rejected.
     */
    val allSuccessful: Boolean
        get() = entries.values.all { it is OrderState.Active }

    /**
     * Find an order entry by broker-assigned ID.
     *
     * @param brokerId Broker ID to search for (e.g., "IB_123")
     * @return Pair of (corresponding Order, Active entry), or null
     */
    fun findByBrokerId(brokerId: String): Pair<Order, OrderState.Active>? {
        // Only Active entries are searched, so an order whose state carries this broker ID but is
        // NotTransmitted or Rejected yields null. If several Active entries share the ID, the
        // first in map iteration order wins.
        return getActive().entries.find { it.value.brokerId == brokerId }
            ?.let { it.key to it.value }
    }

    /**
     * Query the current state of all orders in this aggregation.
     *
     * @return TrackedOrders with the current state of each order
     */
    suspend fun currentState(): TrackedOrders =
        ContractManager.orders.currentState(this)

    /**
     * Observe state changes for a particular order.
     *
     * @param order Order to watch
     * @return Flow of OrderState updates
     */
    fun stateFlow(order: Order): Flow<OrderState> =
        getState(order)?.stateFlow() ?: emptyFlow()

    /**
     * Observe state changes for all orders in this aggregation.
     *
     * Emits OrderState updates whose broker ID belongs to any broker ID
     * known for the orders in this aggregation.
     *
     * @return Flow of OrderState updates (any change to any tracked order)
     */
    val stateChanges: Flow<OrderState>
        get() {
            // Collect the broker IDs of all orders in this aggregation
            val brokerIds = entries.values.mapNotNull { entry ->
                when (entry) {
                    is OrderState.NotTransmitted -> entry.brokerId
                    is OrderState.Active -> entry.brokerId
                    is OrderState.Rejected -> entry.brokerId
                    is OrderState.NotFound -> null
                }
            }

            // Orders that are all NotFound have no broker ID to match, so the result is an empty
            // flow that completes at once instead of a subscription to the global stream. An empty
            // map also ends here.
            return if (brokerIds.isEmpty()) {
                emptyFlow()
            } else {
                // The broker IDs are taken once, when the getter runs. Each read of stateChanges
                // builds a new filter, and orders gaining an ID later are not picked up by a flow
                // already obtained.
                val orders = ContractManager.orders
                // Filter global stateChanges flow to only these brokerIds
                BrokerIdFilter(
                    upstream = orders.stateChanges,
                    brokerIds = brokerIds,
                    orders = orders
                )
            }
        }
}

/**
 * Flow filter that only emits OrderState updates for specific brokerIds.
 */
private class BrokerIdFilter(
    private val upstream: Flow<OrderState>,
    private val brokerIds: List<String>,
    private val orders: IOrderManager
) : Flow<OrderState> {
    /**
     * Each collection starts a fresh collection of the upstream flow, so this flow is cold and
     * holds no state between collectors.
     */
    override suspend fun collect(collector: FlowCollector<OrderState>) {
        // Filter upstream flow to only emit events for our tracked brokerIds
        upstream.collect(BrokerIdFilterCollector(collector, brokerIds, orders))
    }
}
