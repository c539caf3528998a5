/*
 * Opens a new trade for the user under a strategy from a set of unassigned account executions. The
 * trade's open timestamp is the earliest execution timestamp, so an empty list makes minOf throw.
 * Each account execution is copied into a new ExecutionDB that is linked both to the trade and to
 * its source. The trade and all the executions are then saved in one call inside collectEvents.
 */
package com.weldenor.trading.lot.business.cmd.accountexecution

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.AccountExecutionDB
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.UserDB
import com.weldenor.trading.lot.business.event.collectEvents

import io.ebean.DB

class AssignAccountExecutionsToStrategy(
    val user: UserDB,
    val accountExecutions: List<AccountExecutionDB>,
    val strategy: StrategyDB
) {
    fun execute(): Int {
        return collectEvents {
            assert(accountExecutions.all { it.executions.isEmpty() })
            val trade = TradeDB().apply {
                this.user = this@AssignAccountExecutionsToStrategy.user
                this.strategy = this@AssignAccountExecutionsToStrategy.strategy
                openTimestamp = accountExecutions.minOf { it.executionTimestamp }
            }
            val executions: List<ExecutionDB> = accountExecutions.map { accountExecution ->
                ExecutionDB().apply {
                    // Adding to trade.executions keeps the in-memory collection consistent with
                    // the back-reference being set.
                    this.trade = trade.also { it.executions.add(this) }
                    size = accountExecution.size
                    settlementPrice = accountExecution.price
                    symbol = accountExecution.symbol
                    multiplier = accountExecution.multiplier
                    // A null commission becomes zero before updateNet runs.
                    commission = accountExecution.commission ?: XBigNum.ZERO
                    settlementOffset = accountExecution.settlement
                    reportDate = accountExecution.reportDate
                    executionOrder = accountExecution.executionOrder
                    updateNet()
                    executionTimestamp = accountExecution.executionTimestamp
                    this.accountExecution = accountExecution
                    // The source account execution also records the new execution, so both sides
                    // of the link agree before saving.
                    accountExecution.executions.add(this)
                }
            }
            DB.saveAll(trade, *executions.toTypedArray())
        }
    }

}
