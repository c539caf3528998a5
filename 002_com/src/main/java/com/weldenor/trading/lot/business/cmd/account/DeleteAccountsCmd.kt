/*
 * Deletes a batch of accounts along with their generic containers and those containers' values,
 * recording one AccountsUpdatedEvent per account inside collectEvents.
 */
package com.weldenor.trading.lot.business.cmd.account

import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.AccountsUpdatedEvent

import io.ebean.DB

class DeleteAccountsCmd(
    val accounts: List<AccountDB>,
) {
    fun execute(): Int {
        return collectEvents {
            // Kotlin assert checks this only when JVM assertions are enabled.
            assert(accounts.all { it.executions.isEmpty() }) {
                "Executions are not empty"
            }
            val containers = accounts.mapNotNull { it.genericContainer }
            val values = containers.flatMap { it.values }
            accounts.forEach {
                event(AccountsUpdatedEvent)
            }
            // Values come first, then containers, then accounts, so dependents are listed before
            // the rows that own them.
            DB.deleteAll(values + containers + accounts)
        }
    }

}
