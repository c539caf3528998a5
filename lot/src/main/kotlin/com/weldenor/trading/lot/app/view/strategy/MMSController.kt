package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.connection.SessionFactory
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.app.relay.MmsDefaultsStore
import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.app.view.helper.presetTransmit
import com.weldenor.trading.lot.business.strategy.MMSTask
import com.weldenor.trading.lot.business.strategy.PriceIndexConfig
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Controller of the MMS screen: holds the form in [state], restores the stored defaults, runs the
 * trade as an [MMSTask] and mirrors the task's strategy state (contracts, price index, messages)
 * into the screen until the task has ended.
 */
internal class MMSController(parentJob: Job) : CoroutineScope by CoroutineScope(
    SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging()
) {
    /**
     * Every setter goes through update, so writes from the FX thread and from the collectors in
     * init do not lose each other's changes.
     */
    val state = MutableStateFlow(MMSViewState())

    /** Rejected orders of the running task. */
    val alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)

    /**
     * The stored account id is the initial choice. Later choices are copied into state.accountId
     * by init.
     */
    val deskSelection = AccountChoice(this) { MmsDefaultsStore.load()?.accountId?.value }

    init {
        launch {
            // Keeps state.accountId in step with the combo box. A cleared choice sets it to null,
            // and startTrade then returns before submitting.
            deskSelection.chosen.collect { key -> state.update { it.copy(accountId = key?.value) } }
        }
        launch {
            // Defaults are loaded once per controller. With none stored, the form keeps
            // MMSViewState's initial values, and transmit still gets presetTransmit(null).
            val defaults = MmsDefaultsStore.load()
            // Transmit waits for the licences; the stored form values do not.
            launch {
                val transmitDefault = presetTransmit(defaults?.transmitToExchange)
                state.update { it.copy(transmit = transmitDefault) }
            }
            // Runs without waiting for the inner launch, so the stored form values can appear
            // before transmit is set.
            defaults?.let { d -> state.update { it.applyDefaults(d) } }
        }
    }

    fun setTransmit(value: Boolean) = state.update { it.copy(transmit = value) }

    fun setWithLong(value: Boolean) = state.update { it.copy(withLong = value) }

    fun setDirection(value: Direction) = state.update { it.copy(direction = value) }

    /**
     * Takes one text field's state: the value goes into the form through [apply], and a field with
     * errors is remembered under [name] so the trade cannot start while any input is invalid.
     */
    fun <T> setField(name: String, field: LotTextFieldState<T>, apply: MMSViewState.(T?) -> MMSViewState) =
        state.update { s ->
            s.apply(field.convertedValue).copy(
                invalidFields = if (field.hasErrors) s.invalidFields + name else s.invalidFields - name
            )
        }

    /**
     * Submits the trade with the form's values for the chosen account and stores them as defaults.
     * Only one task runs at a time; the short leg and, with [MMSViewState.withLong], the long leg
     * are taken from the side the direction trades (puts for long, calls for short).
     */
    fun startTrade() {
        val s = state.value
        // Each `?: return` below also stops silently on a required value that is still null.
        // Nothing has been submitted at that point.
        if (!s.canStartTrade) return
        // Taken from the same snapshot as the task, so the stored defaults match what was traded.
        val params = s.toParams()
        // LONG (bull) trades the put side and SHORT (bear) the call side. The same test picks
        // every leg value below.
        val long = s.direction == Direction.LONG
        val task = MMSTask(
            connections = ConnectionManager.connections,
            market = (ConnectionManager.activeMarket.chosen.value ?: SessionFactory.TWS).value,
            account = s.accountId ?: return,
            desks = ConnectionManager.desks,
            transmit = s.transmit,
            quantity = s.quantity ?: return,
            targetPriceLong = if (!s.withLong) null else if (long) s.targetPriceLongPut else s.targetPriceLongCall,
            maxDeviationLong = if (!s.withLong) null else if (long) s.maxDeviationLongPut else s.maxDeviationLongCall,
            targetPriceShort = (if (long) s.targetPriceShortPut else s.targetPriceShortCall) ?: return,
            maxDeviationShort = (if (long) s.maxDeviationShortPut else s.maxDeviationShortCall) ?: return,
            tpShort = if (long) s.tpShortPut else s.tpShortCall,
            slShort = if (long) s.slShortPut else s.slShortCall,
            direction = s.direction,
            zoneStart = s.zoneStart ?: return,
            zoneEnd = s.zoneEnd ?: return,
            startTime = s.startTime?.toNewYork() ?: return,
            endTime = s.endTime?.toNewYork() ?: return,
            maxSignals = s.maxSignals,
            priceIndexConfig = PriceIndexConfig(
                s.piPeriod ?: return, s.smaPeriod ?: return,
                s.piLongThreshold1 ?: return, s.piLongThreshold2 ?: return, s.piLongThreshold3 ?: return,
                s.piShortThreshold1 ?: return, s.piShortThreshold2 ?: return, s.piShortThreshold3 ?: return,
            ),
        )
        val taskId = TaskManager.submit(task)
        // Marks the task as running before the watcher starts. Only the watcher clears the id,
        // once the task is terminal.
        state.update { it.copy(scheduledTaskId = taskId) }
        launch {
            // Both forwarders are children of follower, so one cancel stops both.
            val follower = launch {
                // Forwarded alerts use the 8-slot buffer of alerts. emit suspends only when a
                // subscriber is 8 behind, and with no subscriber the alert is dropped.
                launch { task.alerts.collect { alerts.emit(it) } }
                task.strategyState.collect { st -> state.update { it.copy(strategyState = st) } }
            }
            task.state.first { it.isTerminal }
            follower.cancel()
            // Takes the final strategy state after the follower stops, so a last update it missed
            // still shows.
            state.update { it.copy(scheduledTaskId = null, strategyState = task.strategyState.value) }
        }
        // Runs in its own child. Under the SupervisorJob, a failing store does not cancel the
        // watcher.
        launch { MmsDefaultsStore.store(params) }
    }

    /** Cancels the running task; [startTrade]'s watcher clears the id once it has ended. */
    fun cancelTrade() {
        // Does nothing when no task is scheduled.
        state.value.scheduledTaskId?.let { TaskManager.cancel(it) }
    }
}
