/*
 * Runs a one-shot trade of the ZeroDTEClosingPutStrategy for a single account, timed to 14:30 New
 * York time on the current day. After the wait, a child coroutine mirrors every strategy state
 * into a detail log and the task's status line. Meanwhile the main path waits for a healthy desk,
 * checks preconditions against its market and places the order only if the resulting state allows
 * it.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.delayTo
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.today
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.common.task.AbstractTask
import com.weldenor.trading.lot.common.task.ExecutionMode
import com.weldenor.trading.lot.common.task.TaskContext
import com.weldenor.trading.lot.common.task.TaskLifecycle
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

class ZeroDTEClosingPutTask(val size: Int, val account: AccountKey, private val desks: StateFlow<Map<AccountKey, Desk>>, val transmit: Boolean) : AbstractTask("Zero DTE Closing Put", TaskLifecycle.ONE_SHOT, ExecutionMode.Parallel) {
    private val strategy = ZeroDTEClosingPutStrategy()

    val alerts: SharedFlow<StrategyAlert> get() = strategy.alerts

    override suspend fun execute(context: TaskContext) = coroutineScope {
        context.update("Warten bis 14:30 / NY")

        val waitTo = today(newYorkTimezone).atTime(14, 30).toInstant(newYorkTimezone)
        // If the task starts after 14:30 (say 15:10), nothing is traded that day. At exactly 14:30
        // it carries on.
        if (waitTo < now()) {
            context.update("Trade heute nicht mehr zeitgesteuert möglich.")
            return@coroutineScope
        }
        delayTo(waitTo)

        val details = StringBuilder()
        // The collector is launched before any strategy call, so the states emitted by
        // checkPreConditions and placeOrder are recorded.
        val jState = launch {
            strategy.state.collect {
                details.appendLine("$it")
                context.update(it.message)
            }
        }

        try {
            val desk = desks.awaitHealthyDesk(account)
            // A missing desk or a desk without orders counts as untradable.
            if (desk != null && desk.orders != null) {
                strategy.checkPreConditions(desk.market)
                if (strategy.state.value.canPlaceOrder) strategy.placeOrder(
                    desk,
                    size,
                    null,
                    transmit,
                    true
                )
                else {
                    context.update("Vorbedingung nicht erfüllt")
                }
            } else {
                strategy.reportAccountNotTradable()
                context.update("Konto nicht handelbar")
            }
        } finally {
            // Allow final state updates to be processed before cancel
            delay(100L)
            // Collecting a StateFlow never completes, so without this cancel the coroutineScope
            // would never return.
            jState.cancel()
            // Runs in finally, so details are stored even when an earlier step throws.
            context.updateDetails(details.toString())
        }
    }
}
