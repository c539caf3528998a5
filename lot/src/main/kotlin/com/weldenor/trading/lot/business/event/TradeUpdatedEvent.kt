package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.common.event.Event

/**
 * Carries the updated trade and the names of its changed properties; duplicates are removed by
 * content equality.
 */
data class TradeUpdatedEvent(val trade: TradeDB, val properties: Array<String>) : Event {

    /**
     * Names are compared by content and in order, since arrays in a data class compare by
     * reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TradeUpdatedEvent) return false
        return trade == other.trade && properties.contentEquals(other.properties)
    }

    /**
     * Must stay consistent with equals.
     */
    override fun hashCode(): Int = 31 * trade.hashCode() + properties.contentHashCode()

    companion object {
        /** Form for callers that name the changed properties one by one. */
        operator fun invoke(trade: TradeDB, vararg properties: String): TradeUpdatedEvent = TradeUpdatedEvent(trade, arrayOf(*properties))
    }
}
