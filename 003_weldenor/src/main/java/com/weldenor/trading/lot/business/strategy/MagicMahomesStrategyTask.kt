/*
 * Runs a one-shot strategy task. It can first wait until 15:40 New York time, then asks for a
 * healthy desk for the account and either places an order or reports the account as not tradable.
 * Meanwhile a child coroutine collects every strategy state, passing each message on as progress
 * and appending its text to a log that becomes the task details. The state and alerts properties
 * expose the strategy's own flows.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.delayTo
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.today
import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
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

class MagicMahomesStrategyTask(
    val size: Int,
    val account: AccountKey,
    private val desks: StateFlow<Map<AccountKey, Desk>>,
    val transmit: Boolean,
    val wait: Boolean = false,
) : AbstractTask("Magic Mahomes", TaskLifecycle.ONE_SHOT, ExecutionMode.Parallel) {
    internal val strategy = MagicMahomesStrategy()

    val strategyState: StateFlow<SimpleStrategyState>
        get() = strategy.state

    val alerts: SharedFlow<StrategyAlert>
        get() = strategy.alerts

    override suspend fun execute(context: TaskContext) = coroutineScope {
        if (wait) {
            context.update("Warten bis 15:40 / NY")
            val waitTo = today(newYorkTimezone).atTime(15, 40).toInstant(newYorkTimezone)
            // If 15:40 has already passed today, the task ends without trading instead of waiting
            // until tomorrow.
            if (waitTo < now()) {
                context.update("Trade heute nicht mehr zeitgesteuert möglich.")
                return@coroutineScope
            }
            delayTo(waitTo)
        }
        val sb = StringBuilder()
        // Started before the order so no state change is missed; the collect never completes, so
        // coroutineScope would hang unless the job is cancelled.
        val job = launch {
            strategy.state.collect {
                sb.append(it.toString()).append('\n')
                context.update(it.message)
            }
        }
        try {
            val desk = desks.awaitHealthyDesk(account)
            if (desk == null) {
                strategy.reportAccountNotTradable()
            } else {
                strategy.placeOrder(desk, size, transmit)
            }
        } catch (t: Throwable) {
            // give the state collector a moment before stopping it
            delay(100)
            job.cancel()
            context.updateDetails(sb.toString())
            throw t
        }
        // The pause lets the collector record the final state before cancellation.
        delay(100)
        job.cancel()
        context.updateDetails(sb.toString())
    }
}
