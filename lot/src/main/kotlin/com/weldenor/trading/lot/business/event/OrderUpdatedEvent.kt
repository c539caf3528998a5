package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.OrderDB
import com.weldenor.trading.lot.common.event.Event

/**
 * Carries the updated order and the names of its changed properties; duplicates are removed by
 * content equality.
 */
data class OrderUpdatedEvent(val order: OrderDB, val properties: Array<String>) : Event {

    /**
     * Array content, not identity, decides equality; the same names in another order give a
     * different event.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrderUpdatedEvent) return false
        return order == other.order && properties.contentEquals(other.properties)
    }

    /**
     * Consistent with equals above.
     */
    override fun hashCode(): Int = 31 * order.hashCode() + properties.contentHashCode()

    companion object {
        /** Form for callers that name the changed properties one by one. */
        operator fun invoke(order: OrderDB, vararg properties: String): OrderUpdatedEvent = OrderUpdatedEvent(order, arrayOf(*properties))
    }
}
