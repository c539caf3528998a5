package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.common.event.Event

/**
 * Carries the updated strategy and the names of its changed properties; duplicates are removed by
 * content equality.
 */
data class StrategyUpdatedEvent(val strategy: StrategyDB, val properties: Array<String>) : Event {

    /**
     * Replaces data class equality, which would compare the array by reference; the order of names
     * matters.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StrategyUpdatedEvent) return false
        return strategy == other.strategy && properties.contentEquals(other.properties)
    }

    /**
     * Hashes array content to agree with equals.
     */
    override fun hashCode(): Int = 31 * strategy.hashCode() + properties.contentHashCode()

    companion object {
        /** Form for callers that name the changed properties one by one. */
        operator fun invoke(strategy: StrategyDB, vararg properties: String): StrategyUpdatedEvent = StrategyUpdatedEvent(strategy, arrayOf(*properties))
    }
}
