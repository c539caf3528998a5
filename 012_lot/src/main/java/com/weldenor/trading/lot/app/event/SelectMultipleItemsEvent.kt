package com.weldenor.trading.lot.app.event

import com.weldenor.trading.lot.common.event.Event

import kotlin.uuid.Uuid

/**
 * Event announce that user selected from some list specified count of items
 */
data class SelectMultipleItemsEvent(
    val key: String, val uuid: Array<Uuid>
) : Event {

    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class comparison, so a subclass instance never equals this one.
        if (javaClass != other?.javaClass) return false

        other as SelectMultipleItemsEvent

        if (key != other.key) return false
        if (!uuid.contentEquals(other.uuid)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        // Uses content hashing so equal-content arrays hash alike, keeping hashCode consistent
        // with the content-based equals.
        result = 31 * result + uuid.contentHashCode()
        return result
    }
}
