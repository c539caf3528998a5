/*
 * Deletes canceled orders that no pending execution still refers to, then deletes up to ten
 * auto-clean trades that have neither executions nor orders, all within one transaction that
 * commits at the end. An order counts as still referenced when its ident appears as orderRef on a
 * TWS or Flex execution that is neither assigned nor ignored. Each deletion goes through
 * DeleteOrderCmd or DeleteTradeCmd, and a failure on one entity is logged without stopping the
 * loop. The command returns itself.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.entity.query.QIbFlexExecutionDB
import com.weldenor.trading.lot.business.entity.query.QIbTwsExecutionDB
import com.weldenor.trading.lot.business.entity.query.QOrderDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.common.event.collectEvents

import io.ebean.DB

import mu.KotlinLogging

class AutoCleanupOrdersCmd {
    /**
     * The value of execute is the command instance, which is the last expression of the
     * collectEvents block.
     */
    fun execute() = retryOnConflict {
        collectEvents {
            DB.beginTransaction().use { transaction ->
                // Order refs still held by executions that are neither assigned nor ignored
                val referencedIdents =
                    QIbTwsExecutionDB()
                        .assigned.eq(false)
                        .ignored.eq(false)
                        .orderRef.isNotNull()
                        .findList()
                        .mapNotNull { it.getOrderRef() }
                        .plus(
                            QIbFlexExecutionDB()
                                .assigned.eq(false)
                                .ignored.eq(false)
                                .orderRef.isNotNull()
                                .findList()
                                .mapNotNull { it.orderRef }
                        )
                        .toSet()

                // Every order is loaded and filtered in memory. For example, a canceled order
                // whose ident still appears on an unassigned Flex execution is kept, while a
                // canceled order with no such reference is deleted.
                QOrderDB()
                    .findList()
                    .filter { it.getCanceled() != null }
                    .filter { it.ident !in referencedIdents }
                    .forEach {
                        // Catching here means one failing deletion only produces a warning, and
                        // the remaining orders are still processed.
                        try {
                            DeleteOrderCmd(it).execute()
                        } catch (ex: Exception) {
                            logger.warn(ex) { "Fehler beim automatischen Löschen einer Order ${it.ident}" }
                        }
                    }

                // At most 10 matching trades are removed per call, and any further ones are left
                // for a later run.
                QTradeDB()
                    .autoClean.eq(true)
                    .executions.isEmpty()
                    .orders.isEmpty()
                    .orders.isEmpty()
                    .setMaxRows(10)
                    .findList()
                    .forEach {
                        try {
                            DeleteTradeCmd(it).execute()
                        } catch (ex: Exception) {
                            logger.warn(ex) { "Fehler beim automatischen Löschen eines Trades ${it.name}" }
                        }
                    }

                // The commit comes after both loops. If an exception escapes earlier, use closes
                // the transaction without committing.
                transaction.commit()
            }

            logger.info { "AutoCleanupOrdersCmd finished" }

            this@AutoCleanupOrdersCmd
        }
    }

    companion object {
        private val logger = KotlinLogging.logger { }
    }
}
