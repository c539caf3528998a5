/*
 * Runs a one-shot, parallel task that forwards its constructor parameters unchanged to a
 * VannaStrategy and waits for it to finish. A child coroutine collects the strategy's state flow,
 * pushes each state's message to the task context, and appends each state's text to a log. When
 * the strategy returns or throws, the task pauses briefly, stops the collector, then stores the
 * log as the task details.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.lot.business.strategy.state.VannaState
import com.weldenor.trading.lot.common.task.AbstractTask
import com.weldenor.trading.lot.common.task.ExecutionMode
import com.weldenor.trading.lot.common.task.TaskContext
import com.weldenor.trading.lot.common.task.TaskLifecycle
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalTime

/**
 * Wraps [VannaStrategy] as an [AbstractTask].
 *
 * Exposes [strategyState] for UI consumption.
 */
class VannaTask(
    val accountId: String?,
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
    val priceIndexConfig: PriceIndexConfig = PriceIndexConfig(),
) : AbstractTask(
    label = "Vanna",
    lifecycle = TaskLifecycle.ONE_SHOT,
    executionMode = ExecutionMode.Parallel,
) {

    /**
     * One strategy per task, so strategyState and the bridge observe the same flow.
     */
    private val strategy = VannaStrategy()

    /** Observable strategy state for UI consumption. */
    val strategyState: StateFlow<VannaState> get() = strategy.state

    override suspend fun execute(context: TaskContext) {
        coroutineScope {
            // Bridge strategy state to task context
            val sb = StringBuilder()
            // A StateFlow collector never completes by itself, so coroutineScope would not return
            // without the cancel below. Rapid changes may arrive conflated to the latest state.
            val bridge = launch {
                strategy.state.collect { state ->
                    sb.appendLine(state.toString())
                    context.update(state.message)
                }
            }

            try {
                strategy.execute(
                    accountId = accountId,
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
                    priceIndexConfig = priceIndexConfig,
                )
            } finally {
                // Lets the collector handle the final state; otherwise the details could lack it.
                delay(100)
                bridge.cancel()
                // The log is read only after the collector is cancelled.
                context.updateDetails(sb.toString())
            }
        }
    }

}
