/*
 * Creates a new trade for the user and strategy and moves each execution onto it, clearing its
 * step. User, trade and executions are then saved together inside collectEvents.
 */
package com.weldenor.trading.lot.business.cmd.execution

import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.UserDB
import com.weldenor.trading.lot.business.event.collectEvents
import io.ebean.DB

class AssignExecutionsToStrategy(val user: UserDB, val executions: List<ExecutionDB>, val strategy: StrategyDB) {

    fun execute() =
        collectEvents {
            val trade = TradeDB()
            trade.user = user
            trade.strategy = strategy

            // The earliest non-null execution timestamp, or null when the list is empty or no
            // execution has a timestamp.
            trade.openTimestamp = executions.mapNotNull { it.executionTimestamp }.minOrNull()

            executions.forEach {
                it.step
                it.trade
                it.trade = trade
                // Steps belong to the previous trade, so each execution is left without a step on
                // the new trade.
                it.step = null
            }

            DB.saveAll(user, trade, *executions.toTypedArray())
        }
}
