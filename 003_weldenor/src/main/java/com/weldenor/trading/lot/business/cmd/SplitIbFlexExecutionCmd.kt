/*
 * Splits a flex execution by attaching two new execution associations with quantities menge1 and
 * menge2, inside retryOnConflict and collectEvents. Both new associations are linked to the
 * execution and added to its associations collection. Events are emitted for the two new
 * associations and for the changed execution. checkQty then runs on the execution, and only after
 * that are the two associations saved together.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.cmd.ext.checkQty
import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.entity.ExecutionAssociationDB
import com.weldenor.trading.lot.business.entity.IbFlexExecutionDB
import com.weldenor.trading.lot.business.event.ExecutionAssociationCreatedEvent
import com.weldenor.trading.lot.business.event.IbFlexExecutionUpdatedEvent
import com.weldenor.trading.lot.common.event.collectEvents
import io.ebean.DB
import mu.KotlinLogging

class SplitIbFlexExecutionCmd(
    val flexExec: IbFlexExecutionDB,
    val menge1: XBigNum,
    val menge2: XBigNum
) {

    fun execute() = this.apply {
        retryOnConflict(flexExec) {

            collectEvents {

                val assoc1 = ExecutionAssociationDB().apply {
                    ibFlexExecution = flexExec
                    // Existing associations stay in the collection, so each call adds two more to
                    // it.
                    flexExec.associations.add(this)
                    quantity = menge1
                }

                val assoc2 = ExecutionAssociationDB().apply {
                    ibFlexExecution = flexExec
                    flexExec.associations.add(this)
                    quantity = menge2
                }

                event(ExecutionAssociationCreatedEvent(assoc1))
                event(ExecutionAssociationCreatedEvent(assoc2))
                event(IbFlexExecutionUpdatedEvent(flexExec, "associations"))

                // Runs after both new associations are in the collection and before saveAll, so it
                // sees the new quantities, and nothing is written if it throws.
                flexExec.checkQty()

                DB.saveAll(assoc1, assoc2)

                logger.info { "Split TWS ${flexExec.uuid}: $menge1 + $menge2" }
            }
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
