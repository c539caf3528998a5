/*
 * Moves each execution onto the given step and onto that step's trade, then saves all executions
 * in one call inside collectEvents.
 */
package com.weldenor.trading.lot.business.cmd.execution

import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.StepDB
import com.weldenor.trading.lot.business.event.collectEvents
import io.ebean.DB

class AssignExecutionsToStep(val executions: List<ExecutionDB>, val step: StepDB) {

    fun execute() =
        collectEvents {
            executions.forEach {
                it.step
                it.step = step
                // The trade is always taken from the step, so an execution never points at a step
                // belonging to a different trade.
                it.trade = step.trade
            }
            DB.saveAll(executions)
        }
}
