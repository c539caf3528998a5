package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.IbTwsExecutionDB
import com.weldenor.trading.lot.common.event.Event

/**
 * Carries the updated execution and the names of its changed properties; duplicates are removed by
 * content equality.
 */
data class IbTwsExecutionUpdatedEvent(val execution: IbTwsExecutionDB, val properties: Array<String>) : Event {

    /**
     * Compares names by content and in order, since generated data class equality treats distinct
     * arrays as unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IbTwsExecutionUpdatedEvent) return false
        return execution == other.execution && properties.contentEquals(other.properties)
    }

    override fun hashCode(): Int = 31 * execution.hashCode() + properties.contentHashCode()

    /**
     * The spread copies the vararg array into a new one.
     */
    companion object {
        /** Form for callers that name the changed properties one by one. */
        operator fun invoke(execution: IbTwsExecutionDB, vararg properties: String): IbTwsExecutionUpdatedEvent = IbTwsExecutionUpdatedEvent(execution, arrayOf(*properties))
    }
}
