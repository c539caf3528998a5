/*
 * Event naming an updated account and the properties that changed on it.
 */
package com.weldenor.trading.lot.business.event.impl

import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.event.Event

data class AccountUpdatedEvent(val account: AccountDB, val properties: Array<String>) : Event {

    // Properties are compared by content, not by array identity
    override fun equals(other: Any?): Boolean {
        // Content equality lets EventCollector's distinct merge two events that hold the same
        // account and separate, equal arrays.
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AccountUpdatedEvent

        if (account != other.account) return false
        if (!properties.contentEquals(other.properties)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = account.hashCode()
        // The hash matches equals. Property order counts, so ["a","b"] and ["b","a"] are not
        // equal.
        result = 31 * result + properties.contentHashCode()
        return result
    }
}
