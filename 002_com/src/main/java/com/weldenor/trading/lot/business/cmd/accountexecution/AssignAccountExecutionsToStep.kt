/*
 * Turns unassigned account executions into executions under an existing step of a trade. Each
 * AccountExecutionDB is copied into a new ExecutionDB tied to the step, its trade and the source
 * account execution. The trade's open timestamp is pulled back to cover the new executions, and a
 * TradeUpdatedEvent names that property. The step, the trade and the new executions are then saved
 * together inside collectEvents.
 */
package com.weldenor.trading.lot.business.cmd.accountexecution

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.AccountExecutionDB
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.StepDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.TradeUpdatedEvent

import io.ebean.DB

class AssignAccountExecutionsToStep(
    val accountExecutions: List<AccountExecutionDB>,
    val step: StepDB
) {
    fun execute(): Int {
        return collectEvents {
            // Requires that no account execution is already linked to an execution; this runs only
            // with JVM assertions enabled.
            assert(accountExecutions.all { it.executions.isEmpty() })
            val executions: List<ExecutionDB> = accountExecutions.map { accountExecution ->
                ExecutionDB().apply {
                    trade = this@AssignAccountExecutionsToStep.step.trade
                    step = this@AssignAccountExecutionsToStep.step
                    size = accountExecution.size
                    settlementPrice = accountExecution.price
                    // A missing commission is stored as zero.
                    commission = accountExecution.commission ?: XBigNum.ZERO
                    multiplier = accountExecution.multiplier
                    settlementOffset = accountExecution.settlement
                    reportDate = accountExecution.reportDate
                    executionOrder = accountExecution.executionOrder
                    // Runs after size, price, commission and multiplier are set, so updateNet
                    // reads the copied values.
                    updateNet()
                    executionTimestamp = accountExecution.executionTimestamp
                    symbol = accountExecution.symbol
                    this.accountExecution = accountExecution
                }
            }

            // minOf throws NoSuchElementException on an empty list, so at least one account
            // execution is required. The open timestamp becomes the earlier of the trade's current
            // value and the earliest of the new executions.
            val earliestExecution = accountExecutions.minOf { it.executionTimestamp }
            // For example, a trade opened at 10:00 that receives executions at 09:30 and 11:00
            // ends up with 09:30; a null open timestamp simply takes the earliest execution's
            // value.
            step.trade.openTimestamp = listOfNotNull(step.trade.openTimestamp, earliestExecution).minOf { it }
            event(
                TradeUpdatedEvent(
                    step.trade,
                    arrayOf(
                        TradeDB::openTimestamp.name
                    )
                )
            )

            DB.saveAll(
                listOfNotNull(
                    step,
                    step.trade,
                    *executions.toTypedArray()
                )
            )
        }
    }
}
