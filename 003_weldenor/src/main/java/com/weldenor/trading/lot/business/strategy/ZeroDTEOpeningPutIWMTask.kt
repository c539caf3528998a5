/*
 * Runs a one-shot trade: it can wait until 10:25 New York time, then looks for a healthy desk for
 * the account, runs or skips the strategy's precondition check, and places an order only if the
 * strategy's state then allows it. While this runs, a child coroutine copies every strategy state
 * change into the task context and a text history, which is saved as the task details at the end.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.delayTo
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.today
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.common.task.AbstractTask
import com.weldenor.trading.lot.common.task.ExecutionMode
import com.weldenor.trading.lot.common.task.TaskContext
import com.weldenor.trading.lot.common.task.TaskLifecycle

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

class ZeroDTEOpeningPutIWMTask(
    val size: Int,
    val account: String,
    private val desks: StateFlow<Map<AccountKey, Desk>>,
    val transmit: Boolean,
    val ignorePreconditions: Boolean = false,
    val wait: Boolean = false,
    val expectedContracts: List<Option>? = null,
) : AbstractTask("Zero DTE Opening Put IWM", TaskLifecycle.ONE_SHOT, ExecutionMode.Parallel) {

    companion object {
        /**
         * Used only when wait is set; without waiting the option search gets zero retries.
         */
        const val MAX_OPTION_SEARCH_RETRIES = 10
    }

    /**
     * Holds the state and alerts that the two properties below expose.
     */
    private val strategy = ZeroDTEOpeningPutIWMStrategy()

    val strategyState: StateFlow<ChecklistStrategyState>
        get() = strategy.state
    val alerts: SharedFlow<StrategyAlert>
        get() = strategy.alerts

    override suspend fun execute(context: TaskContext): Unit = coroutineScope {
        if (wait) {
            context.update("Warten bis 10:25 / NY")
            // If the task starts at 11:00 New York time, this instant is already past, so the task
            // returns without trading.
            val waitTo = today(zone = newYorkTimezone).atTime(hour = 10, minute = 25).toInstant(newYorkTimezone)
            if (waitTo < now()) {
                context.update("Trade heute nicht mehr zeitgesteuert möglich.")
                return@coroutineScope
            }
            delayTo(waitTo)
        }

        val history = StringBuilder()
        // Started before the desk lookup so early states are recorded; collect never ends by
        // itself, so the finally block cancels it.
        val job = launch {
            strategy.state.collect {
                history.appendLine(it.toString())
                context.update(info = it.message)
            }
        }
        try {
            val desk = desks.awaitHealthyDesk(account)
            // A desk without orders is reported the same as no desk.
            if (desk == null || desk.orders == null) {
                strategy.reportAccountNotTradable()
                context.update("Konto nicht handelbar")
            } else {
                val optionSearchRetries = if (wait) { MAX_OPTION_SEARCH_RETRIES } else { 0 }
                if (ignorePreconditions) {
                    strategy.skipPreConditions(desk.market, expectedContracts, optionSearchRetries = optionSearchRetries)
                } else {
                    strategy.checkPreConditions(desk.market, expectedContracts, optionSearchRetries = optionSearchRetries)
                }
                if (!strategy.state.value.canPlaceOrder) {
                    context.update("Vorbedingung nicht erfüllt")
                } else {
                    // The last argument is true only when no expected contracts were given.
                    strategy.placeOrder(desk, size, transmit, expectedContracts, expectedContracts == null)
                }
            }
        } finally {
            // Gives the collector a moment to record the final state before it is cancelled.
            delay(100)
            job.cancel()
            context.updateDetails(history.toString())
        }
    }
}
