/*
 * Moves executions onto the given trade and saves them inside collectEvents. A step is kept only
 * when it already belongs to that trade, so each execution's step and trade stay consistent.
 */
package com.weldenor.trading.lot.business.cmd.execution

import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.event.collectEvents
import io.ebean.DB

class AssignExecutionsToTrade(val executions: List<ExecutionDB>, val trade: TradeDB) {

    fun execute() =
        collectEvents {
            executions.forEach {
                it.trade
                if (it.step != null) {
                    val previousStep = it.step
                    // Only detach the step when it belongs to another trade
                    if (previousStep?.trade != trade) {
                        it.step
                        it.step = null
                    }
                }
                // The trade is set for every execution, whether or not its step was kept.
                it.trade = trade
            }
            DB.saveAll(executions)
        }
}
