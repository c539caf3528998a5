package com.weldenor.trading.lot.app.view.helper

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.lot.app.connection.ConnectionManager

/**
 * True iff both contracts have the same underlying.
 * If this is an option, its underlying is used for the test.
 */
internal fun Contract.hasSameUnderlyingAs(other: Contract): Boolean {
    // Only one level is unwrapped, so an option compares by its underlying and anything else
    // compares by itself.
    val c1 = if (this is Option) this.underlying else this
    val c2 = if (other is Option) other.underlying else other
    return c1 == c2
}

/**
 * Passes the sorted numbers of all connected accounts to [updateAccounts].
 */
internal suspend fun updateAccounts(updateAccounts: suspend (List<AccountNumber>) -> Unit) {
    // Accounts without a number are dropped, then the rest are sorted before being passed on.
    updateAccounts(ConnectionManager.connections.accounts.value.values.mapNotNull { it.number }.sorted())
}
