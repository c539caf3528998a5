/*
 * Pairs two assignable execution items, at most one of which already has an execution, into one
 * association that links a single flex execution with a single TWS execution. The inputs are
 * checked first. Then, in one database transaction, one association is kept or created, any other
 * is unlinked and deleted, and both executions are relinked and saved. P&L lots are rewritten for
 * each trade touched before or after the change, and the transaction commits.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.cmd.ext.updateAssignmentState
import com.weldenor.trading.lot.business.cmd.ext.updateExecution
import com.weldenor.trading.lot.business.entity.ExecutionAssociationDB
import com.weldenor.trading.lot.business.event.ExecutionAssociationDeletedEvent
import com.weldenor.trading.lot.business.event.ExecutionAssociationUpdatedEvent
import com.weldenor.trading.lot.business.event.IbFlexExecutionUpdatedEvent
import com.weldenor.trading.lot.business.event.IbTwsExecutionUpdatedEvent
import com.weldenor.trading.lot.business.pnl.lots.PnlLots
import com.weldenor.trading.lot.common.event.collectEvents

import io.ebean.DB

import mu.KotlinLogging

class GroupCommandCmd(
    val a: ExecutionAssignableItem,
    val orphan: ExecutionAssignableItem,
) {

    fun execute(): GroupCommandCmd {
        return retryOnConflict( (a as? ExecutionAssociationAssignableItem)?.association, (orphan as? ExecutionAssociationAssignableItem)?.association,
            a.flexExec, a.twsExec, orphan.flexExec, orphan.twsExec) {
            collectEvents {

                val assignedExecution = (a as? ExecutionAssociationAssignableItem)?.association?.execution
                val orphanExecution = (orphan as? ExecutionAssociationAssignableItem)?.association?.execution

                // Only one side may already have an execution. Together the two items must supply
                // at least one flex and one TWS execution, for example a flex-only item paired
                // with a TWS-only item.
                require(!(assignedExecution != null && orphanExecution != null)) { "both are assigned" }
                require(!(a.flexExec == null && orphan.flexExec == null)) { "one flex required" }
                require(!(a.twsExec == null && orphan.twsExec == null)) { "one tws required" }
                // Equal quantities let the association take its quantity from a alone.
                require(a.quantity == orphan.quantity) { "Quantities must match" }

                DB.beginTransaction().use { transaction ->
                    val flex = (a.flexExec ?: orphan.flexExec ?: throw IllegalStateException("no flexExec"))
                    val tws = (a.twsExec ?: orphan.twsExec ?: throw IllegalStateException("no twsExec"))

                    val aAssoc = (a as? ExecutionAssociationAssignableItem)?.association
                    val orphanAssoc = (orphan as? ExecutionAssociationAssignableItem)?.association

                    // Trades are captured before relinking, so the lots of a trade that loses this
                    // association are still rewritten below.
                    val tradesBefore = listOfNotNull(aAssoc?.execution?.getTrade(), orphanAssoc?.execution?.getTrade())
                    // prefer the association that already has an execution
                    val ea =
                        listOfNotNull(aAssoc, orphanAssoc).firstOrNull { it.execution != null } ?:
                        aAssoc ?: orphanAssoc ?: ExecutionAssociationDB()

                    // If both items carry associations and only orphan's has an execution, a's
                    // association is deleted. A new association is created only when neither item
                    // had one, so nothing is deleted then.
                    listOfNotNull(aAssoc, orphanAssoc).filter { it != ea }.forEach { obsolete ->
                        event(ExecutionAssociationDeletedEvent(obsolete))
                        flex.associations.removeAll { it.uuid == obsolete.uuid }
                        tws.getAssociations().removeAll { it.uuid == obsolete.uuid }
                        DB.delete(obsolete)
                    }

                    ea.ibFlexExecution = flex
                    ea.ibTwsExecution = tws
                    ea.quantity = a.quantity

                    // This guard stops a duplicate entry when the kept association was already
                    // linked to this execution.
                    if (flex.associations.none { it.uuid == ea.uuid }) {
                        flex.associations.add(ea)
                    }
                    if (tws.getAssociations().none { it.uuid == ea.uuid }) {
                        tws.getAssociations().add(ea)
                    }

                    // These calls run after the links are set, so they work on the final pairing.
                    ea.updateExecution()
                    flex.updateAssignmentState()
                    tws.updateAssignmentState()

                    event(ExecutionAssociationUpdatedEvent(ea, arrayOf("ibFlexExecution", "ibTwsExecution", "quantity")))
                    event(IbFlexExecutionUpdatedEvent(flex, arrayOf("associations", "assigned")))
                    event(IbTwsExecutionUpdatedEvent(tws, arrayOf("associations", "assigned")))

                    DB.saveAll(ea)
                    // The execution is saved on its own, and only if the association has one after
                    // updateExecution.
                    ea.execution?.let { DB.save(it) }
                    DB.saveAll(
                        flex, tws
                    )

                    // The list joins the old trades and the current one, so lots are rewritten for
                    // both the old and new pairing.
                    PnlLots.rewrite(tradesBefore + listOfNotNull(ea.execution?.getTrade()))

                    // If anything above throws, use closes the transaction without committing, so
                    // no partial change is kept.
                    transaction.commit()

                }

                this@GroupCommandCmd
            }
        }
    }

    companion object {

        private val logger = KotlinLogging.logger {}


    }
}
