/*
 * Runs a one-shot order task for one account. It optionally waits until 09:32 New York time, waits
 * for a healthy desk, then has FourtyFiveDTEStrategy check or skip its preconditions before
 * placing the order. Meanwhile a child coroutine mirrors each strategy state into the task status
 * and collects them into a details text, which is written when execution ends.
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
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

class FourtyFiveDTETask(
    val size: Int,
    val account: String,
    private val desks: StateFlow<Map<AccountKey, Desk>>,
    val transmit: Boolean,
    val ignorePreconditions: Boolean = false,
    val wait: Boolean = false,
    val expectedContracts: List<Option>? = null,
) : AbstractTask(
    name = "45DTE Strangle Swingtrade",
    lifecycle = TaskLifecycle.ONE_SHOT,
    executionMode = ExecutionMode.Parallel
) {

    /**
     * One strategy instance per task: its state feeds both the status collector and the
     * canPlaceOrder decision.
     */
    private val strategy = FourtyFiveDTEStrategy()

    val strategyState: StateFlow<ChecklistStrategyState> get() = strategy.state
    val alerts: SharedFlow<StrategyAlert> get() = strategy.alerts

    override suspend fun execute(context: TaskContext) {
        coroutineScope {
            if (wait) {
                context.update("Warten bis 09:32 / NY")
                // If 09:32 today has already passed, the task ends without trading rather than
                // trading late.
                val waitTo = today(newYorkTimezone).atTime(9, 32).toInstant(newYorkTimezone)
                if (waitTo < now()) {
                    context.update("Trade heute nicht mehr zeitgesteuert möglich.")
                    return@coroutineScope
                }
                delayTo(waitTo)
            }

            val sb = StringBuilder()

            // Collecting a StateFlow never completes by itself, so coroutineScope could not return
            // until this job is cancelled in the finally block.
            var job = launch {
                strategy.state.collect { alert ->
                    sb.append("$alert\n")
                    context.update(alert.message)
                }
            }

            try {
                val desk = desks.awaitHealthyDesk(account)
                // A missing desk or one with null orders counts as not tradable.
                if (desk?.orders != null) {
                    val market = desk.market
                    if (ignorePreconditions) {
                        strategy.skipPreConditions(market, expectedContracts)
                    } else {
                        strategy.checkPreConditions(market, expectedContracts)
                    }
                    // This is read only after the check or skip call, so it reflects that call's
                    // outcome.
                    if (!strategy.state.value.canPlaceOrder) {
                        context.update("Vorbedingung nicht erfüllt")
                    } else {
                        // The last argument is true only when no expected contracts were given.
                        strategy.placeOrder(desk, size, transmit, expectedContracts, expectedContracts == null)
                    }
                } else {
                    strategy.reportAccountNotTradable()
                    context.update("Konto nicht handelbar")
                }
            } finally {
                // give the state collector a moment to record the last updates
                delay(100)
                // The details are written even when the order path throws, because this runs in
                // finally.
                job.cancel()
                context.updateDetails(sb.toString())
            }
        }
    }

}
