/*
 * Runs one pre-earnings scan on the current market while a child coroutine mirrors each scanner
 * state into the task status and a text buffer. Without a healthy market it reports that and
 * stops. Either way, the collector is cancelled and the buffer is stored as details.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.common.task.AbstractTask
import com.weldenor.trading.lot.common.task.ExecutionMode
import com.weldenor.trading.lot.common.task.TaskContext
import com.weldenor.trading.lot.common.task.TaskLifecycle
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PreEarningsScanTask(
    private val market: StateFlow<Market?>,
) : AbstractTask("Pre-Earnings Scan", TaskLifecycle.ONE_SHOT, ExecutionMode.Parallel) {

    override suspend fun execute(context: TaskContext) {
        coroutineScope {
            val sb = StringBuilder()
            // Mirrors every scanner state into the task status and the collected details
            val job = launch {
                PreEarningsScanner.state.collect {
                    // A null message still adds an empty line, so the details keep one line per
                    // state.
                    sb.append(it.message?.toString() ?: "").append('\n')
                    context.update(it.message)
                }
            }
            try {
                // A market that exists but is not healthy is handled like no market at all.
                val current = market.value?.takeIf { it.healthy }
                if (current == null) {
                    PreEarningsScanner.reportNoMarket()
                    context.update("Kein gesunder Market")
                    return@coroutineScope
                }
                current.run { PreEarningsScanner.scan(this) }
            } finally {
                // Short pause before stopping the state collector
                delay(100)
                // Collecting a StateFlow never completes, so without this cancel coroutineScope
                // would never return.
                job.cancel()
                context.updateDetails(sb.toString())
            }
        }
    }
}
