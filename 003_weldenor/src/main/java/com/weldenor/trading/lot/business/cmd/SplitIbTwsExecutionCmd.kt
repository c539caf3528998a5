/*
 * Splits one IB TWS execution into two execution associations carrying menge1 and menge2, links
 * both to the execution and persists them. The body runs inside retryOnConflict on the execution
 * and inside collectEvents, which gathers the two creation events and the execution update event
 * emitted in the block.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.cmd.ext.checkQty
import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.entity.ExecutionAssociationDB
import com.weldenor.trading.lot.business.entity.IbTwsExecutionDB
import com.weldenor.trading.lot.business.event.ExecutionAssociationCreatedEvent
import com.weldenor.trading.lot.business.event.IbTwsExecutionUpdatedEvent
import com.weldenor.trading.lot.common.event.collectEvents
import io.ebean.DB
import mu.KotlinLogging

/**
 * Teilt eine IB TWS Execution in zwei Associations auf.
 */
class SplitIbTwsExecutionCmd(
    val twsExec: IbTwsExecutionDB,
    val menge1: XBigNum,
    val menge2: XBigNum,
) {

    fun execute() = retryOnConflict(twsExec) {
        collectEvents {
            val assoc1 = ExecutionAssociationDB()
            assoc1.ibTwsExecution = twsExec
            assoc1.quantity = menge1

            val assoc2 = ExecutionAssociationDB()
            assoc2.ibTwsExecution = twsExec
            assoc2.quantity = menge2

            // Both associations are added to the execution's list before checkQty runs, so the
            // check sees the split.
            twsExec.getAssociations().add(assoc1)
            twsExec.getAssociations().add(assoc2)

            event(ExecutionAssociationCreatedEvent(assoc1))
            event(ExecutionAssociationCreatedEvent(assoc2))
            event(IbTwsExecutionUpdatedEvent(twsExec, "associations"))

            // If this throws, DB.saveAll below is never reached, so neither association is saved.
            twsExec.checkQty()

            DB.saveAll(assoc1, assoc2)

            logger.info { "Split TWS ${twsExec.getUuid()}: $menge1 + $menge2" }

            // The command itself is the last expression, so it is the value of the block.
            this@SplitIbTwsExecutionCmd
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
