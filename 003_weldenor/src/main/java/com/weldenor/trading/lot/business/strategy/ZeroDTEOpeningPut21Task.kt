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

/**
 * Represents a task to execute a 0DTE (Zero Days To Expiration) opening put order.
 *
 * @property size The size of the order.
 * @property account The account from which the operation should be executed.
 * @property desks A state flow containing the current account trading desks;
 *           used to find and evaluate the appropriate trading desk.
 * @property transmit Whether to transmit the order.
 * @property ignorePreconditions flag to disable the preconditions
 * @property wait flag whether for the strategy to wait till 10.25 NY time
 * @property expectedContract If set, *this* option contract is used.
 */
class ZeroDTEOpeningPut21Task(
    val size: Int,
    val account: String,
    private val desks: StateFlow<Map<AccountKey, Desk>>,
    val transmit: Boolean,
    val ignorePreconditions: Boolean = false,
    val wait: Boolean = false,
    val expectedContract: Option? = null,
) : AbstractTask("Zero DTE Opening Put", TaskLifecycle.ONE_SHOT, ExecutionMode.Parallel) {

    /**
     * Upper bound on option search retries for the timed run.
     */
    companion object {
        const val MAX_OPTION_SEARCH_RETRIES = 10
    }

    internal val strategy = ZeroDTEOpeningPut21Strategy()

    val strategyState: StateFlow<ChecklistStrategyState>
        get() = strategy.state

    val alerts: SharedFlow<StrategyAlert>
        get() = strategy.alerts

    override suspend fun execute(context: TaskContext): Unit = coroutineScope {
        if (wait) {
            context.update("Warten bis 10:25 / NY")

            val waitTo = today(newYorkTimezone).atTime(10, 25).toInstant(newYorkTimezone)
            // Once 10:25 NY has passed, the timed trade is dropped for the day rather than placed
            // late.
            if (waitTo < now()) {
                context.update("Trade heute nicht mehr zeitgesteuert möglich.")
                return@coroutineScope
            }

            delayTo(waitTo)
        }

        val stringBuilder = StringBuilder()
        // Every state change is logged into the details buffer and mirrored as the task message
        // until the finally block cancels this collector.
        val state = launch {
            strategy.state.collect {
                stringBuilder.appendLine(it.toString())
                context.update(it.message)
            }
        }

        try {
            val desk = desks.awaitHealthyDesk(account)
            // A desk without an order list is treated as not tradable, the same as no healthy
            // desk.
            if (desk == null || desk.orders == null) {
                strategy.reportAccountNotTradable()
                context.update("Konto nicht handelbar")
                return@coroutineScope
            }

            // Retries on the option search only when the task is timed to 10:25 NY; an immediate
            // run searches once.
            val optionSearchRetries = if(wait) { MAX_OPTION_SEARCH_RETRIES } else { 0 }
            if (ignorePreconditions) {
                strategy.skipPreConditions(desk.market, expectedContract, optionSearchRetries)
            } else {
                strategy.checkPreConditions(desk.market, expectedContract, optionSearchRetries)
            }

            // Both the skip and the check path end in the strategy state; only its canPlaceOrder
            // flag decides whether an order goes out.
            if (!strategy.state.value.canPlaceOrder) {
                context.update("Vorbedingung nicht erfüllt")
                return@coroutineScope
            }

            strategy.placeOrder(
                desk,
                size,
                transmit,
                expectedContract,
                reuseLastDetermination = expectedContract == null
            )
        } finally {
            // Short pause so the collector can take in the last state change before it is
            // cancelled; without it the details could miss the final entry.
            delay(100)
            state.cancel()
            context.updateDetails(stringBuilder.toString())
        }
    }

}
