/*
 * Runs a trade screen around FourDTEStrategy. It merges the state of the strategy, and of any
 * running FourDTETask, with user settings into one FourDTEState flow, and turns user actions into
 * submitted tasks. Coroutines launched in init react to market health, license features and stored
 * defaults, and each changes state through atomic update calls. startTrade submits a task and
 * records its id so that a second start is refused. It clears the id once the task ends and saves
 * the account, quantity and transmit flag as defaults. The scope uses a SupervisorJob, so one
 * failing child does not cancel the others.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.relay.FourDteDefaultsStore
import com.weldenor.trading.lot.app.relay.SimpleTradeDefaults
import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.app.view.helper.presetTransmit
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.FourDTEStrategy
import com.weldenor.trading.lot.business.strategy.FourDTETask
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskManager
import com.weldenor.trading.lot.relayclient.form.Presets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

class FourDTEController(parentJob: Job) :
    CoroutineScope by CoroutineScope(SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging()) {

    internal val strategy = FourDTEStrategy()

    val state: MutableStateFlow<FourDTEState> = MutableStateFlow(
        FourDTEState(strategyState = strategy.state.value)
    )

    val alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)

    /**
     * Collector for the running task's strategy state. It is cancelled and replaced whenever the
     * running task changes.
     */
    private var taskStrategyCollectorJob: Job? = null

    val validTimeNY get() = strategy.validTimeNY
    val validTimeLocal get() = strategy.validTimeLocal
    val maxGapUp get() = strategy.maxGapUp
    val maxGapDown get() = strategy.maxGapDown
    val stepWeekdayTime get() = strategy.stepWeekdayTime
    val stepGap get() = strategy.stepGap
    val stepOption get() = strategy.stepOption

    /**
     * Reads ConnectionManager.activeMarket.value on every access. The flow collected in init is
     * therefore the one that was active when the controller was built.
     */
    val market: StateFlow<Market?>
        get() = ConnectionManager.activeMarket.value
    /**
     * Null when there is no market or it is unhealthy, which turns recheckPreconditions and
     * skipPreconditions into no-ops.
     */
    private val healthyMarket: Market?
        get() = market.value?.takeIf { it.healthy }

    val deskSelection = AccountChoice(
        scope = this,
        saved = { FourDteDefaultsStore.load()?.accountId },
    )

    init {
        launch {
            // distinctUntilChanged passes only changes in health. A check runs when health becomes
            // true and no task is scheduled, not on repeated healthy emissions.
            market
                .map { it?.healthy == true }
                .distinctUntilChanged()
                .collect { healthy ->
                    if (healthy && state.value.scheduledTaskId == null) {
                        healthyMarket?.let { strategy.checkPreConditions(it) }
                    }
                }
        }

        launch {
            strategy.state.collect { strategyState ->
                state.update { it.copy(strategyState = strategyState) }
            }
        }

        launch {
            // Picks the first non-terminal task that TaskManager resolves to a FourDTETask. A null
            // result cancels the old collector without starting a new one. Both this collector and
            // the one on strategy.state write strategyState, so the latest emission from either
            // wins.
            TaskManager.tasks
                .map { tasks -> tasks.filterNot { it.state.isTerminal }.firstNotNullOfOrNull { TaskManager.getTask(it.id) as? FourDTETask } }
                .distinctUntilChanged()
                .collect { task ->
                    // Follow the strategy state of the currently running task only
                    taskStrategyCollectorJob?.cancel()
                    taskStrategyCollectorJob = task?.let { running ->
                        launch {
                            running.strategyState.collect { strategyState ->
                                state.update { it.copy(strategyState = strategyState) }
                            }
                        }
                    }
                }
        }

        launch {
            // Defaults are loaded once. The inner launch applies transmit and, only when defaults
            // exist, runs a precondition check concurrently with the quantity work below.
            val storedDefaults = FourDteDefaultsStore.load()
            launch {
                state.update { it.copy(transmit = presetTransmit(storedDefaults?.transmitToExchange)) }
                if (storedDefaults != null) healthyMarket?.let { strategy.checkPreConditions(it) }
            }
            // The stored quantity, or 1 when none is stored, is passed with a predicate that
            // accepts a quantity only when it has no violation of the license weekly maximum.
            val defaultQty = Presets.value(storedDefaults?.quantity, 1) { qty ->
                when {
                    FourDTEStrategy.quantityLimitViolation(
                        qty, LicenseManager.argon4DTEWeeklyMaxQuantity
                    ) != null -> false
                    else -> true
                }
            }
            state.update { it.copy(quantity = defaultQty) }
        }

        launch {
            LicenseManager.featureIgnorePreconditionState(this).collect { enabled ->
                state.update { it.copy(ignorePreconditionAvailable = enabled) }
            }
        }

        launch {
            LicenseManager.featureTimeBasedTradingState(this).collect { enabled ->
                state.update { it.copy(timeBasedTradingAvailable = enabled) }
            }
        }
    }

    fun setQuantity(value: Int) = state.update { it.copy(quantity = value) }

    fun setTransmit(value: Boolean) = state.update { it.copy(transmit = value) }

    /**
     * Nullable. startTrade returns without submitting while this is null.
     */
    var quantity: Int?
        get() = state.value.quantity
        set(value) = state.update { it.copy(quantity = value) }

    /**
     * Renames the setter on the JVM, because this property's default setter name would clash with
     * setTransmit(Boolean).
     */
    @set:JvmName("assignTransmit")
    var transmit: Boolean
        get() = state.value.transmit
        set(value) = setTransmit(value)

    fun recheckPreconditions() {
        val market = healthyMarket ?: return
        launch {
            strategy.checkPreConditions(market)
        }
    }

    fun skipPreconditions() {
        val market = healthyMarket ?: return
        launch {
            strategy.skipPreConditions(market)
        }
    }

    /**
     * With wait, the chosen account is used as it is. Otherwise the selected desk must be healthy
     * and have orders loaded. Only immediate trades pin expectedContract, taken from the first
     * preview contract. A missing id check, quantity or account returns before any task is built.
     */
    fun startTrade(wait: Boolean) {
        val current = state.value
        if (current.scheduledTaskId != null) return
        val quantity = current.quantity ?: return
        val accountRef = if (wait) {
            deskSelection.chosen.value
        } else {
            deskSelection.value.value?.takeIf { it.healthy && it.orders != null }?.ref
        } ?: return
        val desks = ConnectionManager.desks
        val task = FourDTETask(
            size = quantity,
            account = accountRef.value,
            desks = desks,
            transmit = current.transmit,
            ignorePreconditions = current.strategyState.ignored,
            wait = wait,
            expectedContract = if (wait) null else current.strategyState.orderPreview?.contracts?.firstOrNull(),
        )
        val id = TaskManager.submit(task)
        // The id is set right after submission, so a repeated call is refused by the guard above.
        state.update { it.copy(scheduledTaskId = id) }
        launch {
            // Suspends until the first terminal task state, then clears the id so that a new trade
            // can start.
            task.state.first { it.isTerminal }
            state.update { it.copy(scheduledTaskId = null) }
        }
        launch {
            // Defaults are saved when the trade is submitted, whatever its outcome.
            FourDteDefaultsStore.store(
                SimpleTradeDefaults(accountId = accountRef.value, transmitToExchange = current.transmit, quantity = quantity)
            )
        }
    }

    fun cancelTrade() {
        // Does nothing when nothing is scheduled. The id is cleared by the watcher in startTrade,
        // not here.
        state.value.scheduledTaskId?.let(TaskManager::cancel)
    }
}
