/*
 * Turns an execution association that has no execution yet into a new execution on the given
 * trade, and stores the result. execute runs the whole step through retryOnConflict with the
 * association, the trade and both broker executions. Inside collectEvents it records the trade,
 * execution and association events via event(). The order is: skip if already linked, activate a
 * planned trade, create and cross-link the execution, refresh assignment states and execution
 * data, then save and rewrite the trade's P&L lots in one transaction.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.cmd.ext.updateAssignmentState
import com.weldenor.trading.lot.business.cmd.ext.updateExecution
import com.weldenor.trading.lot.business.entity.ExecutionAssociationDB
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.event.ExecutionAssociationUpdatedEvent
import com.weldenor.trading.lot.business.event.ExecutionCreated
import com.weldenor.trading.lot.business.event.TradeUpdatedEvent
import com.weldenor.trading.lot.business.pnl.lots.PnlLots
import com.weldenor.trading.lot.common.event.collectEvents
import io.ebean.DB
import mu.KotlinLogging

class AssignExecutionAssociationToTradeCmd(val executionAssociation: ExecutionAssociationDB, val trade: TradeDB) {
    companion object {
        private val logger = KotlinLogging.logger {}
    }

    fun execute(): AssignExecutionAssociationToTradeCmd {
        return retryOnConflict(
            executionAssociation,
            trade,
            executionAssociation.ibFlexExecution,
            executionAssociation.ibTwsExecution,
        ) {
            collectEvents {
                // An association that already points to an execution is left alone, so running the
                // command twice creates no second execution; the unchanged command is returned.
                if (executionAssociation.execution != null) {
                    logger.info {
                        // Prefers the TWS exec id and falls back to the Flex one; if both are
                        // null, the log shows null.
                        val execId = executionAssociation.ibTwsExecution?.getExecId()
                            ?: executionAssociation.ibFlexExecution?.execId
                        "Zuordnung übersprungen, Execution bereits zugewiesen (execId $execId)"
                    }
                    return@collectEvents this@AssignExecutionAssociationToTradeCmd

                }

                // Only a PLANNED trade switches to ACTIVE here; a trade in any other state keeps
                // it.
                if (trade.getState() == TradeState.PLANNED) {
                    trade.setState(TradeState.ACTIVE)
                    event(TradeUpdatedEvent(trade, "state"))
                }

                // Execution aus der ExecutionAssociation erzeugen
                val e1 = ExecutionDB()
                // Both directions of the trade–execution and execution–association links are set
                // in memory, so the object graph is consistent before saving.
                e1.setTrade(trade)
                trade.getExecutions().add(e1)

                executionAssociation.execution = e1
                e1.getAssociations().add(executionAssociation)
                event(ExecutionCreated(e1))
                event(TradeUpdatedEvent(trade, "executions"))

                // assignmentState
                executionAssociation.ibTwsExecution?.let { it.updateAssignmentState() }
                executionAssociation.ibFlexExecution?.let { it.updateAssignmentState() }

                // Runs after e1 is linked to the association, so the update works on the new
                // execution rather than on null.
                executionAssociation.updateExecution()
                event(ExecutionAssociationUpdatedEvent(executionAssociation, "execution"))

                // The saves and the P&L lot rewrite share one transaction; if either throws, use
                // closes it without commit, so nothing is written.
                DB.beginTransaction().use { tx ->
                    // Alles speichern
                    DB.saveAll(
                        listOfNotNull(
                            trade,
                            executionAssociation.execution,
                            executionAssociation.ibFlexExecution,
                            executionAssociation.ibTwsExecution,
                            executionAssociation
                        )
                    )
                    // Placed after the saves and before commit, so the new execution is written
                    // before the lots are rebuilt.
                    PnlLots.rewrite(trade)

                    tx.commit()
                }

                logger.info {
                    val execId = executionAssociation.ibTwsExecution?.getExecId()
                        ?: executionAssociation.ibFlexExecution?.execId
                    val symbol = executionAssociation.ibTwsExecution?.getSymbol()
                        ?: executionAssociation.ibFlexExecution?.symbol
                    "Execution-Gruppe $execId ($symbol, ${executionAssociation.quantity}) dem Trade '${trade.name}' zugeordnet (ref ${trade.getRef()}, state ${trade.getState()})"
                }
                this@AssignExecutionAssociationToTradeCmd
            }
        }
    }
}
