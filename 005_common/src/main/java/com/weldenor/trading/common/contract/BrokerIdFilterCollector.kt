package com.weldenor.trading.common.contract

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector that filters OrderState updates by brokerIds.
 */
internal class BrokerIdFilterCollector(
    private val downstream: FlowCollector<OrderState>,
    private val brokerIds: List<String>,
    private val orders: IOrderManager
) : FlowCollector<OrderState> {
    /**
     * Updates carrying no broker ID (NotFound) are always dropped, since they cannot be matched to
     * a tracked order.
     */
    override suspend fun emit(value: OrderState) {
        // Only emit if brokerId matches any of our tracked orders
        val matchingBrokerId = when (value) {
            is OrderState.Active -> value.brokerId
            is OrderState.Rejected -> value.brokerId
            is OrderState.NotTransmitted -> value.brokerId
            is OrderState.NotFound -> null
        }
        // Matching goes through belongsTo rather than string equality, so an update whose ID
        // differs from a tracked ID can still pass if the order manager relates the two. The cost
        // is linear in the number of tracked IDs per update.
        if (matchingBrokerId != null && brokerIds.any { trackedId ->
                orders.belongsTo(matchingBrokerId, trackedId)
            }) {
            downstream.emit(value)
        }
    }
}
