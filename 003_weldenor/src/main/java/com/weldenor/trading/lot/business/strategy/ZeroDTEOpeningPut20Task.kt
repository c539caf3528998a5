/*
 * Runs a one-shot trading task that waits until 10:00 New York time, checks the strategy's
 * preconditions and places an order with the configured size, account and flags, stopping early
 * with a status message if 10:00 has passed or the check fails.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.delayTo
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.today
import com.weldenor.trading.lot.common.task.AbstractTask
import com.weldenor.trading.lot.common.task.ExecutionMode
import com.weldenor.trading.lot.common.task.TaskContext
import com.weldenor.trading.lot.common.task.TaskLifecycle

import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

class ZeroDTEOpeningPut20Task(
    val size: Int,
    val accountId: String?,
    val transmit: Boolean,
    val saveTrade: Boolean
): AbstractTask(
    name = "Zero DTE Opening Put 2.0",
    lifecycle = TaskLifecycle.ONE_SHOT,
    executionMode = ExecutionMode.Parallel
) {
    override suspend fun execute(context: TaskContext) {
        context.update("Warten bis 10:00 / NY")
        // The time zone is given explicitly, so the wait does not depend on the server's own zone.
        val waitTo = today(newYorkTimezone).atTime(10, 0).toInstant(newYorkTimezone)
        // Once 10:00 has passed, the task returns without trading rather than trading late.
        if (waitTo < now()) {
             context.update("Trade heute nicht mehr zeitgesteuert möglich.")
            return
        }
        delayTo(waitTo)
        val strategy = ZeroDTEOpeningPut20Strategy()
        strategy.checkPreConditions()
        // Step 3 marks a failed precondition check
        if (strategy.steps == 3) {
            context.update("Vorbedingung nicht erfüllt")
            return
        }
        // Reached only when the check did not set the failure step.
        strategy.placeOrder(size, accountId, transmit, saveTrade)
    }

}
