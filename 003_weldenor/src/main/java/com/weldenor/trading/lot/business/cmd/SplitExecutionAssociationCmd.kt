/*
 * Splits an execution association that is not yet bound to an execution into two. The existing
 * association keeps menge1, and a new one gets menge2 and links to the same flex and TWS
 * executions. Both are saved together. Events report the changed quantity, the new association and
 * the changed associations of each linked execution that is present.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.entity.ExecutionAssociationDB
import com.weldenor.trading.lot.business.event.ExecutionAssociationCreatedEvent
import com.weldenor.trading.lot.business.event.ExecutionAssociationUpdatedEvent
import com.weldenor.trading.lot.business.event.IbFlexExecutionUpdatedEvent
import com.weldenor.trading.lot.business.event.IbTwsExecutionUpdatedEvent
import com.weldenor.trading.lot.common.event.collectEvents
import io.ebean.DB
import mu.KotlinLogging

class SplitExecutionAssociationCmd(
    val association: ExecutionAssociationDB,
    val menge1: XBigNum,
    val menge2: XBigNum
) {

    fun execute() = this.apply {
        retryOnConflict(association) {

            collectEvents {

                // This check runs first inside the retry block, so a bound association is rejected
                // before anything is changed or saved.
                if (association.execution != null) throw IllegalArgumentException("Can only split unassigned Executions")

                association.quantity = menge1

                val assoc2 = ExecutionAssociationDB().apply {
                    ibFlexExecution = association.ibFlexExecution
                    ibTwsExecution = association.ibTwsExecution
                    // E.g. splitting an association of 100 into 60 and 40 leaves 60 on the
                    // original and 40 on assoc2. The two amounts are used exactly as passed in.
                    quantity = menge2
                }

                event(ExecutionAssociationUpdatedEvent(association, "quantity"))
                event(ExecutionAssociationCreatedEvent(assoc2))

                association.ibFlexExecution?.let {
                    event(IbFlexExecutionUpdatedEvent(it, "associations"))
                }
                association.ibTwsExecution?.let {
                    event(IbTwsExecutionUpdatedEvent(it, "associations"))
                }

                DB.saveAll(association, assoc2)

                logger.info { "Split Assocation ${association.uuid}: $menge1 + $menge2" }
            }
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
