package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.relay.OpeningStockDefaultsStore
import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.app.view.helper.presetTransmit
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.strategy.OpeningStockTask
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskManager
import com.weldenor.trading.lot.relayclient.model.AccountId
import com.weldenor.trading.lot.relayclient.model.OpeningStockParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalTime

/**
 * Controller of the Opening Stock screen: holds the form in [state], restores the stored defaults,
 * follows whether a UW token is configured and runs the trade as an [OpeningStockTask], which
 * waits for the trade time itself. The task's strategy state is mirrored into the screen until the
 * task has ended.
 */
internal class OpeningStockController(parentJob: Job) : CoroutineScope by CoroutineScope(
    SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging()
) {
    /**
     * The form starts from the view state's initial values. The stored defaults are applied later
     * by the coroutine in init.
     */
    val state = MutableStateFlow(OpeningStockViewState())

    /** Rejected entries of the running task. */
    val alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)

    /**
     * The account stored with the defaults is preselected. With no stored defaults, none is.
     */
    val deskSelection = AccountChoice(this) { OpeningStockDefaultsStore.load()?.accountId?.value }

    var targetMarketValue: Int
        get() = state.value.targetMarketValue
        set(value) = state.update { it.copy(targetMarketValue = value) }

    var topN: Int
        get() = state.value.topN
        set(value) = state.update { it.copy(topN = value) }

    var transmit: Boolean
        get() = state.value.transmit
        set(value) = state.update { it.copy(transmit = value) }

    init {
        launch {
            // Recomputed on every configuration change. A null or blank token counts as absent.
            PreConfiguration.state.collect { config ->
                state.update { it.copy(uwTokenPresent = !config.uwApiToken.isNullOrBlank()) }
            }
        }
        // This runs asynchronously, so the form may first show the initial values. A default that
        // is not stored keeps the current field value.
        launch {
            val defaults = OpeningStockDefaultsStore.load()
            val transmitDefault = presetTransmit(defaults?.transmitToExchange)
            state.update {
                it.copy(
                    transmit = transmitDefault,
                    targetMarketValue = defaults?.targetMarketValue ?: it.targetMarketValue,
                    topN = defaults?.topN ?: it.topN,
                )
            }
        }
    }

    /** Submits the trade for the chosen account and stores the form as defaults. */
    fun startTrade() {
        val s = state.value
        // When canStart is false, nothing is submitted and no defaults are stored.
        if (!s.canStart) return
        val account = deskSelection.chosen.value ?: return
        val task = OpeningStockTask(
            account = account,
            desks = ConnectionManager.desks,
            transmit = s.transmit,
            targetMarketValue = s.targetMarketValue.toDouble(),
            topN = s.topN,
            tradeTimeNY = TRADE_TIME_NY,
        )
        val taskId = TaskManager.submit(task)
        // The id is set right after submitting, so canStart can reflect the scheduled task.
        state.update { it.copy(scheduledTaskId = taskId) }
        launch {
            val follower = launch {
                launch { task.alerts.collect { alerts.emit(it) } }
                task.strategyState.collect { st -> state.update { it.copy(strategyState = st) } }
            }
            // The wait ends on any terminal task state, whether finished, failed or cancelled.
            task.state.first { it.isTerminal }
            follower.cancel()
            // The follower is cancelled by now, so the final strategy state is read directly from
            // the task.
            state.update { it.copy(scheduledTaskId = null, strategyState = task.strategyState.value) }
        }
        // The defaults come from the snapshot taken at the click, so later edits are not stored.
        // With a SupervisorJob, a failed store does not cancel the task watcher.
        launch {
            OpeningStockDefaultsStore.store(
                OpeningStockParams(AccountId(account.value), s.transmit, s.targetMarketValue, s.topN)
            )
        }
    }

    /** Cancels the running task; [startTrade]'s watcher clears the id once it has ended. */
    fun cancelTrade() {
        state.value.scheduledTaskId?.let { TaskManager.cancel(it) }
    }

    private companion object {
        /** The task waits until 10:10 New York time, as for a remote start. */
        val TRADE_TIME_NY = LocalTime(10, 10)
    }
}
