/*
 * Assigns one IB Flex execution to a trade by wrapping it in a new execution association and a new
 * execution. The step runs inside retryOnConflict on the Flex execution and the trade.
 * collectEvents gathers the trade, execution, association and Flex events raised along the way.
 * The association takes the Flex quantity and is linked both ways to the Flex execution and to a
 * fresh execution on the trade. The execution is then filled, and everything is saved and the P&L
 * lots rewritten in one transaction.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.cmd.ext.updateAssignmentState
import com.weldenor.trading.lot.business.cmd.ext.updateExecution
import com.weldenor.trading.lot.business.entity.ExecutionAssociationDB
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.IbFlexExecutionDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.event.ExecutionAssociationCreatedEvent
import com.weldenor.trading.lot.business.event.ExecutionCreated
import com.weldenor.trading.lot.business.event.IbFlexExecutionUpdatedEvent
import com.weldenor.trading.lot.business.event.TradeUpdatedEvent
import com.weldenor.trading.lot.business.pnl.lots.PnlLots
import com.weldenor.trading.lot.common.event.collectEvents
import io.ebean.DB
import mu.KotlinLogging

class AssignIbFlexExecutionToTradeCmd(val flexExec: IbFlexExecutionDB, val trade: TradeDB) {
    companion object {
        private val logger = KotlinLogging.logger {}
    }

    fun execute(): AssignIbFlexExecutionToTradeCmd {
        return retryOnConflict(flexExec, trade) {
            collectEvents {
                // Any existing association means this Flex execution was already assigned, so the
                // command returns without touching the trade.
                if (flexExec.associations.isNotEmpty()) {
                    logger.info { "Zuordnung übersprungen, ExecutionAssociation existiert bereits (execId ${flexExec.execId})" }
                    return@collectEvents this@AssignIbFlexExecutionToTradeCmd
                }

                // A trade still PLANNED becomes ACTIVE once it gets its first execution.
                if (trade.getState() == TradeState.PLANNED) {
                    trade.setState(TradeState.ACTIVE)
                    event(TradeUpdatedEvent(trade, "state"))
                }

                val ea = ExecutionAssociationDB()
                // The association takes the whole Flex quantity; nothing is split here.
                ea.quantity = flexExec.quantity
                ea.ibFlexExecution = flexExec
                flexExec.associations.add(ea)

                // leere Execution
                val e1 = ExecutionDB()
                // The execution starts empty, linked to the trade and to the association; its
                // values are filled by updateExecution below.
                e1.setTrade(trade)
                trade.getExecutions().add(e1)
                ea.execution = e1
                e1.getAssociations().add(ea)
                event(TradeUpdatedEvent(trade, "executions"))
                event(ExecutionCreated(e1))

                // Execution befüllen
                ea.updateExecution()
                event(ExecutionAssociationCreatedEvent(ea))

                // assignmentState
                flexExec.updateAssignmentState()
                event(IbFlexExecutionUpdatedEvent(flexExec, "associations"))

                // Saving and the lot rewrite share one transaction, so a failure in
                // PnlLots.rewrite leaves no half-saved assignment.
                DB.beginTransaction().use { tx ->
                    // Alles speichern
                    DB.saveAll(
                        listOfNotNull(
                            trade,
                            *flexExec.associations.map {
                                // Covers every association on the Flex execution, and
                                // listOfNotNull drops those without an execution; after the guard
                                // above, the list normally holds just the new one.
                                it.execution
                            }.toTypedArray(),
                            *flexExec.associations.toTypedArray(),
                            flexExec
                        )
                    )
                    // Runs after the saves, so the new execution is written before the trade's
                    // lots are rebuilt.
                    PnlLots.rewrite(trade)

                    tx.commit()
                }

                logger.info { "Flex-Execution ${flexExec.execId} (${flexExec.symbol}, ${flexExec.quantity}) dem Trade '${trade.name}' zugeordnet (ref ${trade.getRef()}, state ${trade.getState()})" }
                this@AssignIbFlexExecutionToTradeCmd
            }
        }
    }
}
