/*
 * Gives the process one shared entry point for closing Smart Entry trades, handing planning,
 * session checks and the close itself to a single SmartEntryEquitiesStrategy instance. close takes
 * a plan, such as one returned by plan, and runs it in a background coroutine. The running flag
 * lets only one close run at a time, and finished emits after each launched close ends, whether it
 * succeeds or throws.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.strategy.state.EquityMessage
import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.CoroutineContext

/**
 * Process-scoped entry point for closing Smart Entry live trades.
 */
public object SmartEntryCloseService : CoroutineScope {
    /**
     * SupervisorJob keeps one failed close from cancelling this scope, so later closes can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging())

    private val strategy = SmartEntryEquitiesStrategy()

    public val state: StateFlow<SimpleStrategyState> get() = strategy.state
    public val alerts: SharedFlow<EquityMessage.PositionUnprotected> get() = strategy.closeAlerts

    private val mutableRunning = MutableStateFlow(false)
    public val running: StateFlow<Boolean> = mutableRunning

    private val mutableFinished = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    public val finished: SharedFlow<Unit> = mutableFinished

    /** What closing [trade] entails, without doing anything. */
    public suspend fun plan(desk: Desk, trade: TradeDB): SmartEntryClosePlan? =
        strategy.planClose(desk, trade)

    /** Checks whether the session allows a close for [stock]. */
    public suspend fun checkSession(
        desk: Desk,
        stock: Stock,
    ): SmartEntryEquitiesStrategy.SessionCheck? = strategy.checkCloseSession(desk, stock)

    /**
     * Launches the close for [plan]. Returns false (without launching) if another close is already
     * running. [finished] fires when it settles.
     */
    public fun close(
        plan: SmartEntryClosePlan,
        desk: Desk,
    ): Boolean {
        // compareAndSet checks and sets the flag in one atomic step, so two concurrent callers
        // cannot both start a close.
        if (!mutableRunning.compareAndSet(expect = false, update = true)) return false
        launch {
            try {
                // The service itself is passed as the scope, so any work the strategy launches on
                // it runs under the same supervisor job.
                strategy.closeTrade(desk, plan, this@SmartEntryCloseService)
            } finally {
                // Resetting the flag in finally means a failed or cancelled close cannot leave it
                // stuck at true and block every later close.
                mutableRunning.value = false
                // tryEmit never suspends here; if nothing is subscribed, the signal is simply
                // dropped.
                mutableFinished.tryEmit(Unit)
            }
        }
        return true
    }

    override val coroutineContext: CoroutineContext get() = scope.coroutineContext
}
