/*
 * Detaches broker executions from their trades and deletes them. For each association it clears
 * the execution link, recomputes the assignment state of the linked IB Flex and TWS executions and
 * emits update events; it also dissolves counterpart pairings. Inside one database transaction it
 * saves the changed rows, clears the PnL lots of the affected trades, deletes the executions,
 * rebuilds those lots and commits. The whole run is wrapped in retryOnConflict on the executions
 * and in collectEvents.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.cmd.ext.updateAssignmentState
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.event.ExecutionAssociationUpdatedEvent
import com.weldenor.trading.lot.business.event.ExecutionDeletedEvent
import com.weldenor.trading.lot.business.event.ExecutionUpdatedEvent
import com.weldenor.trading.lot.business.event.IbFlexExecutionUpdatedEvent
import com.weldenor.trading.lot.business.event.IbTwsExecutionUpdatedEvent
import com.weldenor.trading.lot.business.event.TradeUpdatedEvent
import com.weldenor.trading.lot.business.pnl.lots.PnlLots
import com.weldenor.trading.lot.common.event.collectEvents
import io.ebean.DB
import mu.KotlinLogging

class UnassignBrokerExecutionsFromTradeCmd(
    val executions: List<ExecutionDB>
) {

    fun execute() =
        retryOnConflict(*executions.toTypedArray()) {
            collectEvents {
                // These checks run before any change. A failing check throws
                // IllegalArgumentException, so the executions stay as they are.
                require(!executions.any { it.getTrade() == null }) { "Executions are not assigned to a trade" }
                require(!executions.any { it.isBookTrade() }) { "Buchtrade-Executions werden paarweise über DeleteBookTradeCmd gelöscht" }

                // The distinctBy gives each trade once, even when several executions belong to it.
                // For example, three executions on two trades yield two entries for PnlLots.
                val trades = executions.mapNotNull { it.getTrade() }.distinctBy { it.getUuid() }
                DB.beginTransaction().use { tx ->
                    executions.onEach {
                        it.getAssociations().forEach { ea ->
                            ea.execution = null

                            event(ExecutionAssociationUpdatedEvent(ea, "execution"))

                            // This runs after the execution link is cleared, so the recomputed
                            // state sees the association as unassigned.
                            ea.ibFlexExecution?.updateAssignmentState()
                            ea.ibTwsExecution?.updateAssignmentState()

                            ea.ibFlexExecution?.let { event(IbFlexExecutionUpdatedEvent(it, "assigned")) }
                            ea.ibTwsExecution?.let { event(IbTwsExecutionUpdatedEvent(it, "assigned")) }
                        }
                        // getTrade() cannot be null here, because the require above rejected
                        // executions without a trade.
                        event(TradeUpdatedEvent(it.getTrade()!!, "executions"))
                        event(ExecutionDeletedEvent(it))
                    }

                    // Counterparts that are themselves being deleted are filtered out. The
                    // distinctBy stops a counterpart shared by two executions from being saved or
                    // reported twice.
                    val unpairedCounterparts = executions.flatMap { it.unpair() }
                        .filterNot { it in executions }
                        .distinctBy { it.getUuid() }
                    unpairedCounterparts.forEach { event(ExecutionUpdatedEvent(it, "counterpart")) }

                    val assocs = executions.flatMap { it.getAssociations() }
                    // filterNotNull drops the missing side when an association has only a Flex
                    // execution or only a TWS execution.
                    DB.saveAll(
                        listOf(
                            *assocs.toTypedArray(),
                            *assocs.map { it.ibFlexExecution }.toTypedArray(),
                            *assocs.map { it.ibTwsExecution }.toTypedArray(),
                            *unpairedCounterparts.toTypedArray()
                        ).filterNotNull()
                    )

                    // The lots are cleared before the executions are deleted, then rebuilt from
                    // the executions that remain.
                    PnlLots.clear(trades)

                    DB.deleteAll(executions)

                    PnlLots.rewrite(trades)

                    // If any step above throws, use closes the transaction without this commit,
                    // and nothing from the block is kept.
                    tx.commit()
                }

                logger.info { "UnassignBrokerExecutionsFromTrade: $executions" }

                this@UnassignBrokerExecutionsFromTradeCmd
            }
        }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
