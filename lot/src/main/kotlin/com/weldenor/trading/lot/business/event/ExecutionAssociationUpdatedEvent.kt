package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.ExecutionAssociationDB
import com.weldenor.trading.lot.common.event.Event

/**
 * Carries the updated association and the names of its changed properties; duplicates are removed by
 * content equality.
 */
data class ExecutionAssociationUpdatedEvent(val association: ExecutionAssociationDB, val properties: Array<String>) : Event {

    /**
     * Overridden because a data class compares Array properties by reference; contentEquals also
     * depends on order, so the same names in another order make a different event.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ExecutionAssociationUpdatedEvent) return false
        return association == other.association && properties.contentEquals(other.properties)
    }

    /**
     * Kept in step with equals: hashes the array's content, not its identity.
     */
    override fun hashCode(): Int = 31 * association.hashCode() + properties.contentHashCode()

    companion object {
        /** Form for callers that name the changed properties one by one. */
        operator fun invoke(association: ExecutionAssociationDB, vararg properties: String): ExecutionAssociationUpdatedEvent = ExecutionAssociationUpdatedEvent(association, arrayOf(*properties))
    }
}
