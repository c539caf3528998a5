/*
 * Runs a single options trade for one account as a one-shot parallel task. It can first wait until
 * 09:32 New York time. While it works, it mirrors the FourDTEStrategy states into the task
 * context. It then fetches the account's desk, runs or skips the strategy's precondition checks,
 * and places an order only if the resulting state allows it. The collected states are written as
 * task details at the end, including when an exception occurs.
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

class FourDTETask(
    val size: Int,
    val account: String,
    private val desks: StateFlow<Map<AccountKey, Desk>>,
    val transmit: Boolean,
    val ignorePreconditions: Boolean = false,
    val wait: Boolean = false,
    val expectedContract: Option? = null,
) : AbstractTask(
    name = "4DTE Weekly Trade",
    lifecycle = TaskLifecycle.ONE_SHOT,
    executionMode = ExecutionMode.Parallel,
) {
    /**
     * Each task owns its own strategy instance, so strategyState and alerts reflect only this run.
     */
    private val strategy: FourDTEStrategy = FourDTEStrategy()

    val strategyState: StateFlow<ChecklistStrategyState>
        get() = strategy.state
    val alerts: SharedFlow<StrategyAlert>
        get() = strategy.alerts

    override suspend fun execute(context: TaskContext) = coroutineScope {
        if (wait) {
            context.update("Warten bis 09:32 / NY")
            val waitTo = today(newYorkTimezone)
                .atTime(9, 32)
                .toInstant(newYorkTimezone)
            // If 09:32 has already passed today, the task ends without trading instead of waiting
            // for another day.
            if (waitTo < now()) {
                context.update("Trade heute nicht mehr zeitgesteuert möglich.")
                return@coroutineScope
            }
            delayTo(waitTo)
        }

        val details = StringBuilder()

        // Collects strategy states concurrently, appending each one to details and showing its
        // message as progress, until cancelled in the finally block.
        val job = launch {
            strategy.state.collect {
                details.appendLine(it.toString())
                context.update(it.message)
            }
        }
        try {
            val desk = desks.awaitHealthyDesk(account)

            // A desk without an orders value is treated like a missing desk, so no checks or order
            // placement are attempted.
            if (desk == null || desk.orders == null) {
                strategy.reportAccountNotTradable()
                context.update("Konto nicht handelbar")
            } else {
                val market = desk.market

                if (ignorePreconditions) {
                    strategy.skipPreConditions(market, expectedContract)
                } else {
                    strategy.checkPreConditions(market, expectedContract)
                }

                // Checkliste nicht vollständig oder anderer Fehler
                if (!strategy.state.value.canPlaceOrder) {
                    context.update("Vorbedingung nicht erfüllt")
                } else {
                    // Without an expected contract, the order reuses the contract determined
                    // during the precondition step.
                    strategy.placeOrder(
                        desk = desk,
                        size = size,
                        transmit = transmit,
                        expectedContract = expectedContract,
                        reuseLastDetermination = expectedContract == null
                    )
                }
            }
        } finally {
            // The short pause gives the collector time to record the last state before it is
            // cancelled.
            delay(100)
            job.cancel()
            context.updateDetails(details.toString())
        }
    }
}
