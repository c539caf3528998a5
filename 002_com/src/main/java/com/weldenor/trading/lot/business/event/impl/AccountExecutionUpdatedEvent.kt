/*
 * Event naming an updated account execution and the properties that changed on it.
 */
package com.weldenor.trading.lot.business.event.impl

import com.weldenor.trading.lot.business.entity.AccountExecutionDB
import com.weldenor.trading.lot.business.event.Event

data class AccountExecutionUpdatedEvent(
    val accountExecution: AccountExecutionDB,
    val properties: Array<String>,
) : Event {

    // Properties are compared by content, not by array identity
    override fun equals(other: Any?): Boolean {
        // Content equality lets EventCollector's distinct merge two events that hold the same
        // execution and separate arrays with equal contents, such as ["a"] and ["a"].
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AccountExecutionUpdatedEvent

        if (accountExecution != other.accountExecution) return false
        if (!properties.contentEquals(other.properties)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = accountExecution.hashCode()
        // The hash follows the same content rule as equals. Order counts, so ["a","b"] and
        // ["b","a"] are different events.
        result = 31 * result + properties.contentHashCode()
        return result
    }
}
