package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.app.relay.OpeningPutIWMDefaultsStore
import com.weldenor.trading.lot.app.view.helper.presetTransmit
import com.weldenor.trading.lot.business.strategy.ZeroDTEOpeningPutIWMTask
import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.common.task.TaskManager
import com.weldenor.trading.lot.common.task.TaskSnapshot
import com.weldenor.trading.lot.relayclient.model.OpeningPutIWMParams
import com.weldenor.trading.lot.util.coroutine.fx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/*
 * The flows and collectors the Opening Put IWM controller wires up in its init block.
 */

/** The account saved with the Opening Put IWM defaults, preselected in the account choice. */
internal suspend fun savedOpeningPutIwmAccountId(): String? = OpeningPutIWMDefaultsStore.load()?.accountId?.value

/** Whether the active market is present and healthy. */
internal fun StateFlow<Market?>.mappedMarket(): Flow<Boolean> = map { it?.healthy == true }

/** Rechecks the preconditions each time the market becomes healthy, unless a trade is scheduled. */
internal fun ZeroDTEOpeningPutIWMController.marketCollector(): FlowCollector<Boolean> = FlowCollector { healthy ->
    if (healthy && state.value.scheduledTaskId == null) recheckPreconditions()
}

/** Mirrors the strategy's checklist into the screen state. */
internal fun ZeroDTEOpeningPutIWMController.strategyStateCollector(): FlowCollector<ChecklistStrategyState> =
    FlowCollector { strategyState -> state.update { it.copy(strategyState = strategyState) } }

/** The first Opening Put IWM task that has not ended yet, or null. */
internal fun StateFlow<List<TaskSnapshot>>.mappedTasks(): Flow<ZeroDTEOpeningPutIWMTask?> = map { tasks ->
    tasks.filter { !it.state.isTerminal }
        .mapNotNull { TaskManager.getTask(it.id) }
        .filterIsInstance<ZeroDTEOpeningPutIWMTask>()
        .firstOrNull()
}

/**
 * Follows the scheduled task: while one runs its checklist is shown; once it is gone the screen
 * is released for the next trade.
 */
internal fun ZeroDTEOpeningPutIWMController.taskCollector(scope: CoroutineScope): FlowCollector<ZeroDTEOpeningPutIWMTask?> =
    object : FlowCollector<ZeroDTEOpeningPutIWMTask?> {
        // Held across emissions: non-null while one task's checklist is being followed, and only
        // one task is followed at a time.
        private var taskStrategyCollectorJob: Job? = null

        override suspend fun emit(value: ZeroDTEOpeningPutIWMTask?) {
            // A non-null task while a job already runs changes nothing, even if it is a different
            // task; following starts again only after a null.
            if (value == null) {
                // Cancelled before the id is cleared, so the ended task's checklist stops writing
                // into strategyState.
                taskStrategyCollectorJob?.cancel()
                taskStrategyCollectorJob = null
                state.update { it.copy(scheduledTaskId = null) }
            } else if (taskStrategyCollectorJob == null) {
                state.update { it.copy(scheduledTaskId = value.id) }
                taskStrategyCollectorJob = scope.launch {
                    // This writes the same strategyState field as strategyStateCollector, so the
                    // task's checklist replaces the screen's own while the task runs.
                    value.strategyState.collect { strategyState -> state.update { it.copy(strategyState = strategyState) } }
                }
            }
        }
    }

/** Applies the saved transmit flag; it is offered only with the store-transmit licence. */
context(ctrl: ZeroDTEOpeningPutIWMController)
internal suspend fun OpeningPutIWMParams?.applyDefaults() {
    // A null receiver passes null to presetTransmit.
    val transmit = presetTransmit(this?.transmitToExchange)
    // transmit and transmitReady change in one update, so the screen never sees ready together
    // with the old transmit value.
    ctrl.state.update { it.copy(transmit = transmit, transmitReady = true) }
}

/**
 * Each emission is copied into state as is, so the flag follows the source both ways.
 */
internal fun ZeroDTEOpeningPutIWMController.ignorePreconditionCollector(): FlowCollector<Boolean> =
    FlowCollector { available -> state.update { it.copy(ignorePreconditionAvailable = available) } }

internal fun ZeroDTEOpeningPutIWMController.timeBasedTradingCollector(): FlowCollector<Boolean> =
    FlowCollector { available -> state.update { it.copy(timeBasedTradingAvailable = available) } }

/** Runs [block] on the JavaFX thread. */
internal suspend fun runJavaFx(block: () -> Unit) = fx { block() }
