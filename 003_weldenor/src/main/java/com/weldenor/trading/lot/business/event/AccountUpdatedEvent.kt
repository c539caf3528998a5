/*
 * An Event that pairs an AccountDB with an array of property-name strings. It overrides data-class
 * equality so that the array is compared by content.
 */
package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.common.event.Event

data class AccountUpdatedEvent(
    val account: AccountDB,
    val properties: Array<String>
) : Event {
    // Compares the property names by content rather than by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires an exact class match, so a subclass instance never compares equal.
        if (javaClass != other?.javaClass) return false

        other as AccountUpdatedEvent

        if (account != other.account) return false
        if (!properties.contentEquals(other.properties)) return false

        return true
    }

    /**
     * Combines both hashes with the usual 31 multiplier, and hashing by content keeps this
     * consistent with equals.
     */
    override fun hashCode(): Int {
        var result = account.hashCode()
        result = 31 * result + properties.contentHashCode()
        return result
    }
}
