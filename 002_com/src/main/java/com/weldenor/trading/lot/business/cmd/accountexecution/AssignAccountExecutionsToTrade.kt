/*
 * Turns each account execution into a new execution on the given trade by copying its size, price,
 * commission, timing and symbol fields and linking back to it. Inside collectEvents, the trade's
 * open timestamp is then pulled back to the earliest execution, a TradeUpdatedEvent is raised, and
 * the trade and all new executions are saved together.
 */
package com.weldenor.trading.lot.business.cmd.accountexecution

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.AccountExecutionDB
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.TradeUpdatedEvent
import io.ebean.DB

class AssignAccountExecutionsToTrade(val accountExecutions: List<AccountExecutionDB>, val trade: TradeDB) {

    fun execute() =
        collectEvents {
            // Each account execution must not yet have executions of its own, so calling this
            // twice for the same account execution is not expected.
            assert(accountExecutions.all { it.executions.isEmpty() })
            val executions = accountExecutions.map { accountExecution ->
                ExecutionDB().also { execution ->
                    execution.trade = trade

                    // The new execution is added to the trade's in-memory collection as well as
                    // pointing at the trade, so both sides of the link agree before saving.
                    trade.executions += execution
                    execution.size = accountExecution.size
                    execution.settlementPrice = accountExecution.price
                    // A missing commission is stored as zero rather than null.
                    execution.commission = accountExecution.commission ?: XBigNum.ZERO
                    execution.multiplier = accountExecution.multiplier
                    execution.settlementOffset = accountExecution.settlement
                    execution.reportDate = accountExecution.reportDate
                    execution.executionOrder = accountExecution.executionOrder
                    // Runs after size, price, commission, multiplier and settlement offset have
                    // been copied.
                    execution.updateNet()
                    execution.executionTimestamp = accountExecution.executionTimestamp
                    execution.symbol = accountExecution.symbol
                    execution.accountExecution = accountExecution

                }
            }
            // Throws NoSuchElementException on an empty list, so at least one account execution is
            // required. The open timestamp becomes the earlier of the trade's current value and the
            // earliest of the new executions.
            val earliestExecution = accountExecutions.minOf { it.executionTimestamp }
            // A null open timestamp is dropped by listOfNotNull, so a trade with no open timestamp
            // simply takes the earliest execution time.
            trade.openTimestamp = listOfNotNull(trade.openTimestamp, earliestExecution).minOf { it }
            // The event names only openTimestamp as the changed property.
            event(TradeUpdatedEvent(trade, arrayOf("openTimestamp")))
            // Saves the trade and every new execution in one call, with the list spread into
            // varargs.
            DB.saveAll(trade, * executions.toTypedArray())
        }
}
