/*
 * Runs a one-shot income trade for one account by waiting for a healthy desk, then either placing
 * the order through the strategy or reporting the account as not tradable. While this runs, a
 * child coroutine mirrors each strategy state into the task context and logs it as text. The log
 * is written as task details after the attempt ends, even on failure.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Desk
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

class IncomeTradeTask(val praemie: Double,
                      val account: AccountKey,
                      private val desks: StateFlow<Map<AccountKey, Desk>>,
                      val transmit: Boolean,
                      val expectedContracts: List<Option>? = null,
                      val expectedSize: Int? = null) : AbstractTask("Income-Trade", TaskLifecycle.ONE_SHOT, ExecutionMode.Parallel) {

    private val strategy = IncomeTradeStrategy()

    val strategyState: StateFlow<SimpleStrategyState>
        get() = strategy.state
    val alerts: SharedFlow<StrategyAlert>
        get() = strategy.alerts

    override suspend fun execute(context: TaskContext) {
        coroutineScope {
            val sb = StringBuilder()
            // Launched before the trade so that states emitted during placeOrder are captured.
            val stateCollectorJob = launch {
                strategy.state.collect {
                    sb.append(it.toString()).appendLine()
                    context.update(it.message)
            }
            }
            try {
                val desk = desks.awaitHealthyDesk(account)
                // A desk without an order source is treated like no desk at all.
                if (null == desk || null == desk.orders) {
                    strategy.reportAccountNotTradable()
                    context.update("Konto nicht handelbar")
                } else {
                    strategy.placeOrder(desk, praemie, transmit, expectedContracts, expectedSize)
                }
            } finally {
                // Allow some time for late state emits
                delay(100)
                // Collecting a StateFlow never completes, so without this cancel coroutineScope
                // would never return.
                stateCollectorJob.cancel()
                context.updateDetails(sb.toString())
            }
        }
    }
}
