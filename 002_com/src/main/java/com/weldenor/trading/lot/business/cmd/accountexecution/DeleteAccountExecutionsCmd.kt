/*
 * Deletes account executions together with the generic values and generic containers that
 * reference them, all inside one database transaction. An AccountExecutionsUpdatedEvent is
 * collected through collectEvents.
 */
package com.weldenor.trading.lot.business.cmd.accountexecution

import com.weldenor.trading.lot.business.entity.AccountExecutionDB
import com.weldenor.trading.lot.business.entity.query.QGenericContainerDB
import com.weldenor.trading.lot.business.entity.query.QGenericValueDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.AccountExecutionsUpdatedEvent
import io.ebean.DB
import io.ebean.ProfileLocation
import io.ebean.bean.EnhancedTransactional

class DeleteAccountExecutionsCmd(val accountExecutions: List<AccountExecutionDB>) :
    EnhancedTransactional {

    fun execute() {
        collectEvents {
            event(AccountExecutionsUpdatedEvent)
            // Values are deleted first, then containers, then the account executions themselves,
            // so rows that reference others are removed before the rows they point to.
            DB.beginTransaction().use { transaction ->
                QGenericValueDB()
                    .setProfileLocation(profileLocation)
                    .container.accountExecution.`in`(accountExecutions).delete()

                QGenericContainerDB()
                    .setProfileLocation(containerProfileLocation)
                    .accountExecution.`in`(accountExecutions).delete()

                DB.deleteAll(accountExecutions)

                // If any delete throws, commit is skipped and use closes the transaction without
                // committing it.
                transaction.commit()
            }
        }
    }

    companion object {
        /**
         * Each bulk delete query has its own profile location, so the two deletes are profiled
         * separately.
         */
        private val profileLocation = ProfileLocation.create()
        private val containerProfileLocation = ProfileLocation.create()
    }

}
