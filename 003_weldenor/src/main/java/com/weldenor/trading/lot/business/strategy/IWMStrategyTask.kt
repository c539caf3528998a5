/*
 * Runs one strategy order placement as a one-shot parallel task and mirrors the strategy's state
 * into the task context. It first waits for a healthy desk for the configured account. If no desk
 * or no order book is found, it reports the account as not tradable. Otherwise it places the order
 * with the configured capital, margin and transmit flag. A child coroutine records each observed
 * state, and the finally block stops it and stores the log as details, even when placement throws.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
import com.weldenor.trading.lot.common.task.AbstractTask
import com.weldenor.trading.lot.common.task.ExecutionMode
import com.weldenor.trading.lot.common.task.TaskContext
import com.weldenor.trading.lot.common.task.TaskLifecycle

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class IWMStrategyTask(
    val allocatedCapital: XBigNum,
    val iwmMargin: XBigNum,
    val account: String,
    val transmit: Boolean,
    private val desks: StateFlow<Map<AccountKey, Desk>>,
) : AbstractTask(
    "IWM",
    TaskLifecycle.ONE_SHOT,
    ExecutionMode.Parallel
) {

    /**
     * The single strategy instance whose state both the logging collector and strategyState read.
     */
    private val strategy = IWMStrategy()

    val strategyState: StateFlow<SimpleStrategyState>
        get() = strategy.state

    override suspend fun execute(context: TaskContext) {
        coroutineScope {
            val tradeLog = StringBuilder()
            // Launched before placement so that states emitted during placement are seen;
            // StateFlow may skip fast intermediate values.
            val tradeLoggingJob = launch {
                strategy.state.collect {
                    tradeLog.append(it.toString()).append('\n')
                    context.update(it.message)
                }
            }
            try {
                val savedDesk = desks.awaitHealthyDesk(account)
                // A desk that arrives without orders is handled the same as a missing desk.
                if (savedDesk == null || savedDesk.orders == null) {
                    strategy.reportAccountNotTradable()
                } else {
                    strategy.placeOrder(
                        desk = savedDesk,
                        allocatedCapital = allocatedCapital,
                        iwmMargin = iwmMargin,
                        transmit = transmit
                    )
                }
            } finally {
                // Give the state collector time to record the last updates before it is cancelled.
                delay(100)
                // Collecting a StateFlow never completes, so without this cancel coroutineScope
                // would wait forever.
                tradeLoggingJob.cancel()
                context.updateDetails(tradeLog.toString())
            }
        }
    }

}
