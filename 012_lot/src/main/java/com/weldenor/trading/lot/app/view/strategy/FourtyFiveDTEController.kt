/*
 * Combines the 45 DTE strategy, the task manager, saved trade defaults and license flags into one
 * observable panel state. The panel reads from `state` and `alerts` and calls the setters and
 * trade actions. Coroutines started in `init` watch market health, strategy state, the scheduled
 * task and license features, and each writes its own fields through atomic `state.update`.
 * Starting a trade stores the submitted task id in `scheduledTaskId`. That id blocks further
 * starts until the task-status watcher sees a terminal status and clears it.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.relay.FourtyFiveDteDefaultsStore
import com.weldenor.trading.lot.app.relay.SimpleTradeDefaults
import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.app.view.helper.presetTransmit
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.FourtyFiveDTEStrategy
import com.weldenor.trading.lot.business.strategy.FourtyFiveDTETask
import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskManager
import com.weldenor.trading.lot.common.task.TaskStateEnum

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

// Controller for the 45 DTE strategy panel: wires the strategy, the task
// status, saved defaults and license features into a single panel state.
internal class FourtyFiveDTEController(
    parentJob: Job,
) : CoroutineScope {

    /**
     * Every coroutine launched from this class runs here. The SupervisorJob is a child of
     * `parentJob`, so cancelling the parent stops every watcher, while one failing child does not
     * cancel its siblings. This property must stay declared before `deskSelection` and `init`,
     * because `coroutineContext` reads it.
     */
    private val delegate = CoroutineScope(
        SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging()
    )

    /**
     * Each controller owns its own strategy instance.
     */
    private val strategy: FourtyFiveDTEStrategy = FourtyFiveDTEStrategy()

    /**
     * The cast throws ClassCastException if the strategy's current state is not a
     * ChecklistStrategyState; the state watcher below makes the same cast for every emission.
     */
    val state = MutableStateFlow(
        FourtyFiveDTEState(strategyState = strategy.state.value as ChecklistStrategyState)
    )

    // Alerts surfaced to the panel.
    val alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)

    // Collector job for the currently-running task's strategy state.
    private var taskStrategyCollectorJob: Job? = null

    // Account/desk chosen for trading.
    val deskSelection = AccountChoice(this) {
        // Yields the saved account id, or null when no defaults are stored.
        FourtyFiveDteDefaultsStore.load()?.accountId
    }

    init {
        // Health watcher: runs strategy.checkPreConditions whenever the
        // active market becomes healthy while no task is scheduled.
        launch {
            // The StateFlow is taken once, from `ConnectionManager.activeMarket.value` at start,
            // so this watcher keeps following that flow.
            getMarket()
                .map { it?.healthy == true }
                .distinctUntilChanged()
                .collect {
                    // With `distinctUntilChanged`, only a change of health fires here. For
                    // example, false, true, true runs the check once. Because a StateFlow replays
                    // its current value, an already-healthy market is checked once at start.
                    if (it && state.value.scheduledTaskId == null) {
                        // Health is read again at this point, so a market that went unhealthy in
                        // between is skipped.
                        healthyMarket?.let { market ->
                            strategy.checkPreConditions(market)
                        }
                    }
                }
        }

        // Strategy state watcher: forwards each new strategy state into the
        // panel state.
        launch {
            strategy.state.collect { s ->
                state.update { it.copy(strategyState = s as ChecklistStrategyState) }
            }
        }

        // Task-status watcher: follows the scheduled task and releases the
        // panel once the task has finished.
        launch {
            // The scheduled id is read again for every task-list emission. With no task scheduled,
            // the lookup finds nothing and the emission is ignored.
            TaskManager.tasks
                .map { tasks -> tasks.firstOrNull { it.id == state.value.scheduledTaskId } }
                .distinctUntilChanged()
                .collect { task ->
                    if (task == null || task.id != state.value.scheduledTaskId) return@collect
                    // `distinctUntilChanged` compares task entries, so only a changed entry for
                    // the scheduled task reaches here.
                    when (task.state.status) {
                        // While the task runs, the panel shows the task's live strategy state
                        // instead of the controller's own strategy state.
                        TaskStateEnum.RUNNING -> {
                            // Replace any prior subscription so collectors
                            // don't stack up.
                            taskStrategyCollectorJob?.cancel()
                            // Launched inside the status watcher, so it is its child and ends with
                            // it.
                            taskStrategyCollectorJob = launch {
                                // If the task is gone or is not a FourtyFiveDTETask, nothing is
                                // forwarded.
                                val liveTask = TaskManager.getTask(task.id) as? FourtyFiveDTETask
                                    ?: return@launch
                                // Alert forwarding is a child of the collector job, so cancelling
                                // `taskStrategyCollectorJob` stops it as well.
                                launch { liveTask.alerts.collect { alerts.emit(it) } }
                                val livePlan = liveTask.strategyState
                                livePlan.collect { liveStrategyState ->
                                    state.update { s ->
                                        s.copy(strategyState = liveStrategyState)
                                    }
                                }
                            }
                        }
                        // Clearing `scheduledTaskId` lets `startTrade` accept a new trade.
                        // `strategyState` keeps the last value the task reported.
                        TaskStateEnum.FINISHED -> {
                            taskStrategyCollectorJob?.cancel()
                            taskStrategyCollectorJob = null
                            state.update { s ->
                                s.copy(
                                    scheduledTaskId = null,
                                )
                            }
                        }
                        // Handled the same way as FINISHED, so any terminal status releases the
                        // panel.
                        TaskStateEnum.FAILED,
                        TaskStateEnum.CANCELLED -> {
                            taskStrategyCollectorJob?.cancel()
                            taskStrategyCollectorJob = null
                            state.update { s ->
                                s.copy(
                                    scheduledTaskId = null,
                                )
                            }
                        }
                        else -> {}
                    }
                }
        }

        // Saved defaults: handed to the defaults task, and the quantity is
        // restored into the panel state when present.
        launch {
            // Loaded once, on the Default dispatcher.
            val defaults = FourtyFiveDteDefaultsStore.load()
            // Transmit is set even when nothing is stored; `presetTransmit` then receives null.
            // Both updates touch different fields atomically, so their order does not matter.
            launch { state.update { it.copy(transmit = presetTransmit(defaults?.transmitToExchange)) } }
            if (defaults == null) return@launch
            state.update { it.copy(quantity = defaults.quantity) }
        }

        // License feature flags.
        launch {
            // The feature flows are tied to this coroutine's scope and stop with the controller.
            LicenseManager.featureIgnorePreconditionState(this)
                .collect { state.update { s -> s.copy(ignorePreconditionAvailable = it) } }
        }
        launch {
            LicenseManager.featureTimeBasedTradingState(this)
                .collect { state.update { s -> s.copy(timeBasedTradingAvailable = it) } }
        }
    }

    /**
     * Both setters replace a single field atomically, so they cannot overwrite concurrent updates
     * to other fields.
     */
    fun setQuantity(value: Int) {
        state.update { it.copy(quantity = value) }
    }

    fun setTransmit(value: Boolean) {
        state.update { it.copy(transmit = value) }
    }

    /**
     * Renaming the JVM setter avoids a signature clash with `setQuantity(Int)`.
     */
    @set:JvmName("assignQuantity")
    var quantity: Int
        get() = state.value.quantity
        set(value) = setQuantity(value)

    /**
     * Same reason as above, for `setTransmit(Boolean)`.
     */
    @set:JvmName("assignTransmit")
    var transmit: Boolean
        get() = state.value.transmit
        set(value) = setTransmit(value)

    /*
     * =====================================================================
     *  Pre-trade actions
     * =====================================================================
     */

    fun recheckPreconditions() {
        // Does nothing when the market is missing or unhealthy.
        val m = healthyMarket ?: return
        launch { strategy.checkPreConditions(m) }
    }

    fun skipPreconditions() {
        // Also does nothing without a healthy market. The strategy call runs asynchronously, and
        // its result reaches the panel through the strategy state watcher.
        val m = healthyMarket ?: return
        launch { strategy.skipPreConditions(m) }
    }

    // Active market, if it reports healthy.
    private val healthyMarket: Market?
        get() = getMarket().value?.takeIf { it.healthy }

    /**
     * Decides the account from `wait` and submits one FourtyFiveDTETask with a snapshot of
     * quantity, transmit and ignored preconditions. It returns silently when a task is already
     * scheduled or no account qualifies.
     */
    fun startTrade(wait: Boolean) {
        val s = state.value
        // Only one scheduled task at a time; cancelTrade releases the panel.
        if (s.scheduledTaskId != null) return
        // A waiting trade uses the chosen account; an immediate trade needs a
        // healthy desk that has orders.
        val account = (if (wait) {
            // A waiting trade does not check desk health here.
            deskSelection.chosen.value
        } else {
            // Requires the selected desk to be healthy and to have a non-null `orders`, then uses
            // its `ref`.
            deskSelection.value.value?.takeIf { it.healthy && it.orders != null }?.ref
        }) ?: return

        // The task receives the expected contract count only for immediate trades, taken from the
        // current order preview, which may be null.
        val idTask = TaskManager.submit(
            FourtyFiveDTETask(
                size = s.quantity,
                account = account.value,
                desks = ConnectionManager.desks,
                transmit = s.transmit,
                ignorePreconditions = s.strategyState.ignored,
                wait = wait,
                expectedContracts = if (wait) null else s.strategyState.orderPreview?.contracts,
            )
        )
        // From here on, the status watcher follows this id.
        state.update { it.copy(scheduledTaskId = idTask) }

        // Saved asynchronously from the same snapshot `s` that was submitted, so the stored
        // defaults match the trade.
        launch { FourtyFiveDteDefaultsStore.store(SimpleTradeDefaults(account.value, s.transmit, s.quantity)) }
    }

    fun cancelTrade() {
        // This only asks for cancellation. `scheduledTaskId` is cleared later, when the status
        // watcher sees CANCELLED or another terminal status.
        state.value.scheduledTaskId?.let { TaskManager.cancel(it) }
    }

    /*
     * =====================================================================
     *  Exposed plumbing
     * =====================================================================
     */

    fun getMarket(): StateFlow<Market?> = ConnectionManager.activeMarket.value

    /**
     * These getters read from the strategy on every access; nothing is cached here.
     */
    val validTimeNY get() = strategy.validTimeNY
    val validTimeLocal get() = strategy.validTimeLocal
    val maxGapUp get() = strategy.maxGapUp
    val maxGapDown get() = strategy.maxGapDown
    val stepWeekdayTime get() = strategy.stepWeekdayTime
    val stepGap get() = strategy.stepGap
    val stepOption get() = strategy.stepOption

    /**
     * Makes this class a CoroutineScope backed by `delegate`, so every `launch` here is tied to
     * `parentJob`.
     */
    override val coroutineContext: CoroutineContext
        get() = delegate.coroutineContext
}
