/*
 * Assigns one IB TWS execution to a trade by creating an execution association for it and a new
 * execution under the trade. The whole step runs inside retryOnConflict on the TWS execution and
 * the trade. collectEvents gathers every event raised through event(). An already-associated TWS
 * execution is skipped. Otherwise the association is filled from the TWS quantity, the execution
 * from the association, and the assignment state is refreshed. The trade, executions, associations
 * and TWS execution are then saved together with a P&L lot rewrite in one transaction.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.cmd.ext.updateAssignmentState
import com.weldenor.trading.lot.business.cmd.ext.updateExecution
import com.weldenor.trading.lot.business.entity.ExecutionAssociationDB
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.IbTwsExecutionDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.event.ExecutionAssociationCreatedEvent
import com.weldenor.trading.lot.business.event.ExecutionCreated
import com.weldenor.trading.lot.business.event.IbTwsExecutionUpdatedEvent
import com.weldenor.trading.lot.business.event.TradeUpdatedEvent
import com.weldenor.trading.lot.business.pnl.lots.PnlLots
import com.weldenor.trading.lot.common.event.collectEvents
import io.ebean.DB
import mu.KotlinLogging

class AssignIbTwsExecutionToTradeCmd(val twsExec: IbTwsExecutionDB, val trade: TradeDB) {
    companion object {
        private val logger = KotlinLogging.logger {}
    }

    fun execute(): AssignIbTwsExecutionToTradeCmd {
        return retryOnConflict(twsExec, trade) {
            collectEvents {
                // A non-empty association list marks the TWS execution as already assigned;
                // returning early keeps repeated calls from creating duplicate executions.
                if (twsExec.getAssociations().isNotEmpty()) {
                    logger.info { "Zuordnung übersprungen, ExecutionAssociation existiert bereits (execId ${twsExec.getExecId()})" }
                    return@collectEvents this@AssignIbTwsExecutionToTradeCmd
                }

                // The state only moves from PLANNED to ACTIVE; other trade states are left as they
                // are.
                if (trade.getState() == TradeState.PLANNED) {
                    trade.setState(TradeState.ACTIVE)
                    event(TradeUpdatedEvent(trade, "state"))
                }

                val ea = ExecutionAssociationDB()
                // The new association carries the full TWS quantity, taken via getQuantity.
                ea.quantity = twsExec.getQuantity()
                ea.ibTwsExecution = twsExec
                twsExec.getAssociations().add(ea)

                // leere Execution
                val e1 = ExecutionDB()
                // The links are set on both ends, trade↔execution and execution↔association,
                // before updateExecution fills in the execution values.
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
                twsExec.updateAssignmentState()
                event(IbTwsExecutionUpdatedEvent(twsExec, "associations"))

                // One transaction holds the saves and the lot rewrite; if anything throws before
                // commit, use closes the transaction uncommitted.
                DB.beginTransaction().use { tx ->
                    // Alles speichern
                    DB.saveAll(
                        listOfNotNull(
                            trade,
                            *twsExec.getAssociations().map {
                                // Every association of the TWS execution is included;
                                // listOfNotNull skips any without an execution.
                                it.execution
                            }.toTypedArray(),
                            *twsExec.getAssociations().toTypedArray(),
                            twsExec
                        )
                    )
                    // Comes after saving, so the new execution is stored before the trade's P&L
                    // lots are rewritten.
                    PnlLots.rewrite(trade)

                    tx.commit()
                }


                logger.info { "TWS-Execution ${twsExec.getExecId()} (${twsExec.getSymbol()}, ${twsExec.getQuantity()}) dem Trade '${trade.name}' zugeordnet (ref ${trade.getRef()}, state ${trade.getState()})" }
                this@AssignIbTwsExecutionToTradeCmd
            }
        }
    }
}
