package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.relay.IncomeTradeDefaults
import com.weldenor.trading.lot.app.relay.IncomeTradeDefaultsStore
import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.business.strategy.IncomeTradeStrategy
import com.weldenor.trading.lot.business.strategy.IncomeTradeTask
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Owner of the Income Trade task lifecycle.
 *
 * Owns the long-lived collectors (market health, strategy state, task subscription,
 * persisted defaults) and the user-initiated mutators (`placeOrder`, `cancelTrade`,
 * `setPraemie`, `setTransmit`, `checkSetup`).
 */
internal class IncomeTradeController(parentJob: Job) :
    CoroutineScope by CoroutineScope(SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging()) {

    private val strategy = IncomeTradeStrategy()
    val state = MutableStateFlow(IncomeTradeState())

    /**
     * Extra buffer lets up to 8 alerts be emitted without suspending when collectors are slow.
     */
    val alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)
    private var taskStrategyCollectorJob: Job? = null

    val market: StateFlow<Market?>
        get() = ConnectionManager.activeMarket.value

    val deskSelection = AccountChoice(this) { IncomeTradeDefaultsStore.load()?.accountId }

    init {
        // Re-check the strategy's pre-conditions whenever the market's "healthy"
        // facet flips, as long as no task is scheduled.
        launch {
            market
                .map { it != null && it.healthy }
                .distinctUntilChanged()
                .collect { healthy ->
                    if (healthy && state.value.scheduledTaskId == null) {
                        getHealthyMarket()?.let { strategy.checkPreConditions(it) }
                    }
                }
        }

        // Mirror the latest strategy state into the controller state.
        launch {
            strategy.state.collect { snapshot ->
                state.update { it.copy(strategyState = snapshot) }
            }
        }

        // Task lifecycle subscription. Clears the scheduledTaskId slot once the
        // task is no longer known to the task manager.
        launch {
            TaskManager.tasks
                .map { tasks -> tasks.filterNot { it.state.isTerminal }.map { it.id }.toSet() }
                .distinctUntilChanged()
                .collect { taskIds ->
                    val taskId = state.value.scheduledTaskId ?: return@collect
                    // A missing id means the task manager no longer holds the task, which frees
                    // the slot for a new order and drops the stale preview.
                    if (taskId !in taskIds) {
                        taskStrategyCollectorJob?.cancel()
                        taskStrategyCollectorJob = null
                        state.update { it.copy(scheduledTaskId = null) }
                        strategy.clearPreview()
                    }
                }
        }

        // Persisted defaults: load on init, then persist on every premium change.
        launch {
            val persistedDefaults = IncomeTradeDefaultsStore.load()

            // Started before the loaded premium is applied, so that update reaches this collector
            // and is dropped as the first emission.
            launch {
                state
                    .map { it.praemie }
                    .distinctUntilChanged()
                    .drop(1)
                    .collect { praemie ->
                        val latestDefaults = IncomeTradeDefaultsStore.load()
                        IncomeTradeDefaultsStore.store(
                            IncomeTradeDefaults(accountId = latestDefaults?.accountId.orEmpty(), transmitToExchange = latestDefaults?.transmitToExchange ?: false, praemie = praemie),
                        )
                    }
            }

            // With nothing persisted, the state keeps its default premium; the saver above is
            // already running either way.
            persistedDefaults ?: return@launch
            state.update {
                it.copy(
                    praemie = persistedDefaults.praemie,
                )
            }
        }
    }

    /**
     * Returns the active market if it's healthy, otherwise null. Null short-circuits
     * every downstream mutator (preconditions, checkSetup) without forcing each caller
     * to repeat the null + healthy check.
     */
    private fun getHealthyMarket(): Market? {
        val active = market.value
        return if (active != null && active.healthy) active else null
    }

    fun setPraemie(value: Double) {
        // Compared before the update so that setting the same premium keeps the current preview.
        val changed = state.value.praemie != value
        state.update { it.copy(praemie = value) }
        if (changed) strategy.clearPreview()
    }

    fun setTransmit(value: Boolean) {
        state.update { it.copy(transmit = value) }
    }

    fun checkSetup() {
        // Values are read now; later changes to desk, premium or transmit do not affect this
        // check.
        val market = getHealthyMarket() ?: return

        launch {
            strategy.checkSetup(
                market = market,
                praemie = state.value.praemie,
            )
        }
    }

    fun placeOrder() {
        val s = state.value
        // Only one task may be scheduled at a time; a second call while one is pending does
        // nothing.
        if (s.scheduledTaskId != null) return
        // An order can only be placed from a preview produced by an earlier setup check.
        val preview = s.strategyState.orderPreview ?: return

        val selectedDeskCandidate = deskSelection.value.value
        // Placing requires a healthy selected desk whose orders are known; otherwise nothing is
        // submitted and no task id is stored.
        val selectedDesk = if (selectedDeskCandidate?.healthy == true && selectedDeskCandidate.orders != null) {
            selectedDeskCandidate
        } else {
            null
        } ?: return
        val deskRef = selectedDesk.ref
        val taskId = TaskManager.submit(
            IncomeTradeTask(
                s.praemie,
                deskRef,
                ConnectionManager.desks,
                s.transmit,
                preview.contracts,
                preview.quantity,
            ),
        )
        // Stored only after a successful submit, so the task lifecycle collector can later clear
        // it.
        state.update { it.copy(scheduledTaskId = taskId) }

        launch {
            IncomeTradeDefaultsStore.store(IncomeTradeDefaults(accountId = deskRef.value, transmitToExchange = s.transmit, praemie = s.praemie))
        }
    }

    /**
     * Mirrors the scheduled task's strategy state and alerts into this controller while the task
     * is known; suspends until the caller's scope is cancelled.
     */
    suspend fun run() {
        state.map { it.scheduledTaskId }.distinctUntilChanged().collectLatest { taskId ->
            val task = taskId?.let { TaskManager.getTask(it) } as? IncomeTradeTask ?: return@collectLatest
            coroutineScope {
                launch { task.alerts.collect { alerts.emit(it) } }
                task.strategyState.collect { snapshot -> state.update { it.copy(strategyState = snapshot) } }
            }
        }
    }

    fun cancelTrade() {
        // Only requests cancellation; the slot is cleared when the task drops out of the task
        // manager.
        state.value.scheduledTaskId?.let { TaskManager.cancel(it) }
    }
}
