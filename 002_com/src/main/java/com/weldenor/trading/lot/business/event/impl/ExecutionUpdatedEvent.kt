/*
 * Event naming an updated execution and the properties that changed on it.
 */
package com.weldenor.trading.lot.business.event.impl

import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.event.Event

data class ExecutionUpdatedEvent(val execution: ExecutionDB, val properties: Array<String>) : Event {

    // Properties are compared by content, not by array identity
    override fun equals(other: Any?): Boolean {
        // Content equality lets EventCollector's distinct merge two events for the same execution
        // that carry separate arrays with equal contents.
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ExecutionUpdatedEvent

        if (execution != other.execution) return false
        if (!properties.contentEquals(other.properties)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = execution.hashCode()
        // The hash matches equals so that equal events hash alike. Property order counts, so
        // ["a","b"] and ["b","a"] differ.
        result = 31 * result + properties.contentHashCode()
        return result
    }
}
