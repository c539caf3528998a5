package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.business.strategy.state.OpeningStockState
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
import kotlinx.datetime.LocalTime

class OpeningStockTask(
    /** Account to trade under; also the desk lookup key (see [awaitHealthyDesk]). */
    val account: AccountKey,

    /** All desks keyed by account. */
    private val desks: StateFlow<Map<AccountKey, Desk>>,

    /** Whether the strategy transmits its orders. */
    val transmit: Boolean = true,

    /** Target market value passed to the strategy. */
    val targetMarketValue: Double = 2500.0,

    /** Number of top symbols taken by the strategy. */
    val topN: Int = 3,

    /** New York local time of day at which the strategy trades. */
    val tradeTimeNY: LocalTime,
) : AbstractTask(
    name = "Opening Stock",
    lifecycle = TaskLifecycle.ONE_SHOT,
    executionMode = ExecutionMode.Parallel
) {

    /** Strategy that trades this account. */
    private val strategy = OpeningStockStrategy(
        tradeTimeNY = tradeTimeNY,
        topN = topN,
        targetMarketValue = targetMarketValue,
    )

    /** Current strategy state. */
    val strategyState: StateFlow<OpeningStockState>
        get() = strategy.state

    /** Alerts emitted by the strategy. */
    val alerts: SharedFlow<StrategyAlert>
        get() = strategy.alerts

    override suspend fun execute(context: TaskContext) {
        coroutineScope {
            // stream each strategy state into the task details and status as it changes
            val details = StringBuilder()
            // The collector has to start before the strategy runs, or early state changes would be
            // missed.
            val stateLogJob = launch {
                // The collect call never finishes on its own, so this job has to be cancelled or
                // coroutineScope would never return.
                strategy.state.collect { s ->
                    details.appendLine(s)
                    context.update(s.message)
                }
            }
            try {
                // wait for a healthy desk with an order snapshot for this account
                val desk = desks.awaitHealthyDesk(account)
                // A desk without an order snapshot is reported the same way as having no desk, so
                // the strategy never runs without knowing the existing orders.
                if (desk == null || desk.orders == null) {
                    strategy.reportAccountNotTradable()
                } else {
                    strategy.run(desk, transmit)
                }
            } finally {
                // Collection runs in a separate coroutine, so states emitted right before the end
                // may not be appended yet; this short pause lets them arrive before cancelling.
                delay(100) // allow last state messages to be collected
                stateLogJob.cancel()
                // This runs in finally, so the details are recorded even when the strategy throws
                // or the task is cancelled.
                context.updateDetails(details.toString())
            }
        }
    }
}
