/*
 * Ungroups an association that links a TWS execution to a Flex execution, provided the association
 * is not yet assigned to an execution. The whole step runs inside retryOnConflict, keyed on the
 * association and both broker executions, and inside collectEvents. Depending on the quantities,
 * it either deletes the association or moves the TWS execution into a new association of its own.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.entity.ExecutionAssociationDB
import com.weldenor.trading.lot.business.event.ExecutionAssociationCreatedEvent
import com.weldenor.trading.lot.business.event.ExecutionAssociationDeletedEvent
import com.weldenor.trading.lot.business.event.ExecutionAssociationUpdatedEvent
import com.weldenor.trading.lot.business.event.IbFlexExecutionUpdatedEvent
import com.weldenor.trading.lot.business.event.IbTwsExecutionUpdatedEvent
import com.weldenor.trading.lot.common.event.collectEvents

import io.ebean.DB

import mu.KotlinLogging

class UngroupCommandCmd(val association: ExecutionAssociationDB) {
    companion object {
        private val logger = KotlinLogging.logger {}
    }

    /**
     * Both broker executions are passed to retryOnConflict with the association because either
     * branch changes their association links.
     */
    fun execute() = retryOnConflict(association, association.ibFlexExecution, association.ibTwsExecution) {
        collectEvents {
            val twsExec = association.ibTwsExecution
            val flexExec = association.ibFlexExecution
            require(twsExec != null && flexExec != null) {"Can only ungroup TWS- and Flex-Executions"}
            require(association.execution == null) {"Can only ungroup unassigned Executions"}

            // The association is deleted only when its quantity matches both broker executions,
            // for example 100, 100 and 100. If the Flex quantity is 300 and the other two are 100,
            // the Flex execution stays on the old association and the TWS execution moves to a new
            // one.
            if (association.quantity == twsExec.getQuantity() && association.quantity == flexExec.quantity) {
                // we are going to delete the association and retain each broker execution individually (still unassigned)
                event(IbTwsExecutionUpdatedEvent(twsExec, "associations"))
                event(IbFlexExecutionUpdatedEvent(flexExec, "associations"))
                event(ExecutionAssociationDeletedEvent(association))
                DB.delete(association)
            } else {
                // we are going to create a new association from the TWS-execution
                val execAss = ExecutionAssociationDB()
                execAss.ibTwsExecution = association.ibTwsExecution
                execAss.quantity = association.quantity
                // Clearing the link on the old association leaves the new association as the only
                // holder of the TWS execution once both are saved.
                association.ibTwsExecution = null
                // update old association without TWS-execution
                event(IbTwsExecutionUpdatedEvent(twsExec, "associations"))
                event(IbFlexExecutionUpdatedEvent(flexExec, "associations"))
                event(ExecutionAssociationCreatedEvent(execAss))

                // The event names only the field that changed, ibTwsExecution. The association's
                // quantity is left as it is.
                event(ExecutionAssociationUpdatedEvent(association, "ibTwsExecution"))
                // persist
                DB.saveAll(association, execAss)
            }
            logger.info { "Association ungrouped: $association" }

            // The command itself is the value of the collectEvents block.
            this@UngroupCommandCmd
        }
    }
}
