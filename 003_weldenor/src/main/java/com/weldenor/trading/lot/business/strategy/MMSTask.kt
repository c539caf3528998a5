/*
 * Runs MMSStrategy as a task: execute hands every constructor setting to the strategy and,
 * meanwhile, mirrors its state into the task context. A child coroutine collects the strategy's
 * state flow, records each state in a buffer and pushes its message to the context. When the
 * strategy returns or throws, the finally block stops the collector and publishes the buffered
 * history as details.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Connections
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.business.strategy.state.MMSState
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

class MMSTask(
    val connections: Connections,
    val market: String,
    val account: String,
    private val desks: StateFlow<Map<AccountKey, Desk>>,
    val transmit: Boolean,
    val quantity: Int,
    val targetPriceLong: Double?,
    val maxDeviationLong: Double?,
    val targetPriceShort: Double,
    val maxDeviationShort: Double,
    val tpShort: Double?,
    val slShort: Double?,
    val direction: Direction,
    val zoneStart: Double,
    val zoneEnd: Double,
    val startTime: LocalTime,
    val endTime: LocalTime,
    val maxSignals: Int? = null,
    val priceIndexConfig: PriceIndexConfig = PriceIndexConfig(),
) : AbstractTask(
    name = "MMS",
    lifecycle = TaskLifecycle.ONE_SHOT,
    executionMode = ExecutionMode.Parallel
) {
    /**
     * One strategy per task, so strategyState and alerts expose the same flows that execute
     * drives.
     */
    private val strategy = MMSStrategy()

    val strategyState: StateFlow<MMSState>
        get() = strategy.state

    val alerts: SharedFlow<StrategyAlert>
        get() = strategy.alerts

    override suspend fun execute(context: TaskContext) {
        // Only the collector appends here; the finally block reads it once, after cancelling that
        // collector.
        val buff = StringBuilder()

        coroutineScope {
            val job = launch {
                // StateFlow emits its current value first and conflates, so states replaced
                // quickly may never be recorded.
                strategy.state.collect {
                    buff.append(it.toString()).appendLine()
                    context.update(it.message)
                }
            }
            try {
                // If this throws, the finally block still runs and the exception then leaves
                // coroutineScope.
                strategy.execute(
                    connections = connections,
                    market = market,
                    account = account,
                    desks = desks,
                    transmit = transmit,
                    quantity = quantity,
                    direction = direction,
                    targetPriceLong = targetPriceLong,
                    maxDeviationLong = maxDeviationLong,
                    targetPriceShort = targetPriceShort,
                    maxDeviationShort = maxDeviationShort,
                    tpShort = tpShort,
                    slShort = slShort,
                    zoneStart = zoneStart,
                    zoneEnd = zoneEnd,
                    startTime = startTime,
                    endTime = endTime,
                    maxSignals = maxSignals,
                    priceIndexConfig = priceIndexConfig
                )
            } finally {
                // Let the collector pick up the last state before stopping it.
                delay(100)
                // StateFlow collection never completes by itself, and coroutineScope waits for its
                // children, so without this cancel execute would not return.
                job.cancel()
                // Details hold one line per state the collector saw, starting with the value
                // current when collection began.
                context.updateDetails(buff.toString())
            }
        }
    }
}
