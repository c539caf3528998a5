/*
 * Applies a TWS commission report to the stored account execution with the same exec id, inside
 * collectEvents. An unknown id is logged and skipped. Otherwise an update event is raised,
 * commission and currency are set, and the execution is saved with its generic container and that
 * container's values.
 */
package com.weldenor.trading.lot.ib.tws

import com.weldenor.trading.ib.tws.api.response.CommissionReportMessageResponse
import com.weldenor.trading.lot.business.entity.AccountExecutionDB
import com.weldenor.trading.lot.business.entity.query.QAccountExecutionDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.AccountExecutionUpdatedEvent
import com.weldenor.trading.lot.ib.entity.eqIbTwsExecId
import io.ebean.DB
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class UpdateAccountExecutionTwsCommissionReportCmd(val event: CommissionReportMessageResponse) {

    fun execute() {
        collectEvents {
            val eq = QAccountExecutionDB()
            val db = eq.eqIbTwsExecId(event.execId).findOne()

            if (db == null) {
                logger.warn("AccountExecution ${event.execId} not found in DB, skipping commission update")
                return@collectEvents
            }

            // Property names of the two fields changed below, passed with the entity to the update
            // event.
            val ss = arrayOf(AccountExecutionDB::commission.name, AccountExecutionDB::commissionCurrency.name)
            event(AccountExecutionUpdatedEvent(db, ss))

            db.commission = event.commission.toMinScale()
            db.commissionCurrency = event.currency
            // listOfNotNull drops a missing container. With a container holding two values this
            // saves four entities; without one it saves only the execution.
            val allToUpdate = listOfNotNull(db, db.genericContainer, *(db.genericContainer?.values ?: emptyList()).toTypedArray())
            DB.saveAll(allToUpdate)
        }
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(UpdateAccountExecutionTwsCommissionReportCmd::class.java)
    }
}
