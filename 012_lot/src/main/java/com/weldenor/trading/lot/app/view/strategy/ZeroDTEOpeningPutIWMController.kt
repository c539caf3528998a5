/*
 * Drives the screen for the ZeroDTEOpeningPutIWM strategy. It wraps a strategy object and exposes
 * its time windows, thresholds and checklist steps. Coroutines started at construction collect
 * market, strategy, task, license and saved-default flows into one state flow. User actions
 * re-check or skip preconditions against a healthy market, submit a trade task to TaskManager, and
 * cancel it by id. The stored task id is what blocks a second start while one is scheduled.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.relay.OpeningPutIWMDefaultsStore
import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.ZeroDTEOpeningPutIWMStrategy
import com.weldenor.trading.lot.business.strategy.ZeroDTEOpeningPutIWMTask
import com.weldenor.trading.lot.business.strategy.state.ChecklistStep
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
import kotlinx.coroutines.flow.update
import kotlinx.datetime.LocalTime

/**
 * Every coroutine below runs in a SupervisorJob under parentJob, so cancelling the parent stops
 * all collectors, while one failing child does not cancel its siblings.
 */
internal class ZeroDTEOpeningPutIWMController(
    parentJob: Job,
) : CoroutineScope by CoroutineScope(
    SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging()
) {
    internal val strategy = ZeroDTEOpeningPutIWMStrategy()
    /**
     * Seeded from the strategy's current state, so readers see consistent data before the strategy
     * collector first runs.
     */
    val state = MutableStateFlow(ZeroDTEOpeningPutIWMState(strategyState = strategy.state.value))
    /**
     * The extra buffer of 8 lets emitters queue up to eight alerts for slow collectors without
     * suspending.
     */
    val alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)

    val validTimeNY: ClosedRange<LocalTime> get() = strategy.validTimeNY
    val validTimeLocal: ClosedRange<LocalTime> get() = strategy.validTimeLocal

    val maxGapUpPct: Double get() = strategy.maxGapUpPct
    val maxRoc3Pct: Double get() = strategy.maxRoc3Pct

    val stepWeekdayTime: ChecklistStep get() = strategy.stepWeekdayTime
    val stepGap: ChecklistStep get() = strategy.stepGap
    val stepRoc3: ChecklistStep get() = strategy.stepRoc3
    val stepOption: ChecklistStep get() = strategy.stepOption

    /**
     * Re-reads the active market flow on each access. The init collector subscribes only to the
     * flow active at construction.
     */
    val market: StateFlow<Market?> get() = ConnectionManager.activeMarket.value

    /** The current market if it is non-null and healthy. */
    private val healthyMarket: Market? get() = market.value?.takeIf { it.healthy }

    /** Waiting trades use the chosen account; immediate trades need a healthy desk with orders. */
    val deskSelection = AccountChoice(this) { savedOpeningPutIwmAccountId() }

    private var taskStrategyCollectorJob: Job? = null

    init {
        launch {
            // Repeated mapped values are dropped, so the collector reacts only to real changes.
            market.mappedMarket().distinctUntilChanged().collect(marketCollector())
        }

        launch {
            strategy.state.collect(strategyStateCollector())
        }

        launch {
            TaskManager.tasks.mappedTasks().distinctUntilChanged().collect(taskCollector(this))
        }

        launch {
            // The result may be null, which is why the quantity below reads it with a safe call.
            val defaults = OpeningPutIWMDefaultsStore.load()
            // Applying defaults runs as its own child, so computing the quantity does not wait for
            // it.
            launch {
                defaults.applyDefaults()
            }
            // Falls back to 1 and passes a predicate that accepts a quantity only when it has no
            // limit violation against the license's maximum.
            val quantity = Presets.value(defaults?.quantity, 1) {
                ZeroDTEOpeningPutIWMStrategy.quantityLimitViolation(it, LicenseManager.argonOpeningPutIWMMaxQuantity) == null
            }
            state.update { it.copy(quantity = quantity) }
        }

        launch {
            LicenseManager.featureIgnorePreconditionState(this).collect(ignorePreconditionCollector())
        }

        launch {
            LicenseManager.featureTimeBasedTradingState(this).collect(timeBasedTradingCollector())
        }
    }

    fun setQuantity(quantity: Int) = state.update { it.copy(quantity = quantity) }
    fun setTransmit(transmit: Boolean) = state.update { it.copy(transmit = transmit) }

    fun recheckPreconditions() {
        // With no market, or an unhealthy one, the call quietly does nothing.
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

    fun startTrade(wait: Boolean) {
        val currentState = state.value
        // A trade already scheduled blocks any new submission until the id is cleared.
        if (currentState.scheduledTaskId != null) return

        val quantity = currentState.quantity ?: return
        // Waiting trades use the chosen account. Immediate trades need a desk that is healthy and
        // has non-null orders. Any miss returns without submitting.
        val desk = if (wait) {
            deskSelection.chosen.value
        } else {
            deskSelection.value.value?.takeIf { it.healthy && it.orders != null }?.ref
        } ?: return

        val taskId = TaskManager.submit(
            ZeroDTEOpeningPutIWMTask(
                size = quantity,
                account = desk.value,
                desks = ConnectionManager.desks,
                transmit = currentState.transmit,
                ignorePreconditions = currentState.strategyState.ignored,
                wait = wait,
                // ASAP replays exactly the contracts shown in the preview
                expectedContracts = if (wait) {
                    // Waiting trades carry no expected contracts.
                    null
                } else {
                    currentState.strategyState.orderPreview?.contracts
                },
            )
        )
        // Recording the id makes repeat calls stop at the guard above.
        state.update { it.copy(scheduledTaskId = taskId) }

        launch {
            // Receives the snapshot taken before the id was stored, so its scheduledTaskId is
            // still null.
            startTrade(
                desk.value,
                currentState,
                quantity,
                wait,
            )
        }
    }

    fun cancelTrade() {
        // Does nothing when no task is scheduled, and does not clear the stored id here.
        state.value.scheduledTaskId?.let { TaskManager.cancel(it) }
    }
}
