package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.business.strategy.SpxIronCondorOpenPosition
import com.weldenor.trading.lot.business.strategy.SpxIronCondorStats
import com.weldenor.trading.lot.business.strategy.state.ChecklistStep
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.common.task.TaskManager
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/*
 * What the SPX Iron Condor screen shows and enables, read from its [SpxIronCondorState].
 */

/** Recheck is blocked while a check runs or a trade task is scheduled. */
internal fun SpxIronCondorState.preconditionsDisabled(): Boolean = running || taskRunning

/** Skipping the preconditions needs the licence feature and no scheduled task. */
internal fun SpxIronCondorState.ignoreVisible(): Boolean = ignorePreconditionAvailable && !taskRunning

/**
 * The quantity field shows the number of contracts.
 */
internal fun SpxIronCondorState.quantityInput(): Int = contracts

/**
 * This wraps the value as the already converted value of the text field state.
 */
internal fun Int.quantityValue(): LotTextFieldState<Int> = LotTextFieldState(convertedValue = this)

/** The manual release choice belongs to the next trade, so it is hidden while one is scheduled. */
internal fun SpxIronCondorState.manualReleaseVisible(): Boolean = !taskRunning

internal fun SpxIronCondorState.manualReleaseSelected(): Boolean = manualRelease

/** Transmit can be changed once the saved preset was applied and while no task is scheduled. */
internal fun SpxIronCondorState.transmitDisabled(): Boolean = !transmitReady || taskRunning

internal fun SpxIronCondorState.canPlace(): Boolean = canPlaceOrder

/**
 * Place and cancel are exact opposites on taskRunning, so exactly one of them shows.
 */
internal fun SpxIronCondorState.placeOrderVisible(): Boolean = !taskRunning

/** Scheduling needs the time-based trading feature and no task already scheduled. */
internal fun SpxIronCondorState.scheduledVisible(): Boolean = timeBasedTradingAvailable && !taskRunning

/**
 * This is shown purely from resumeAvailable, whether or not a task is scheduled.
 */
internal fun SpxIronCondorState.resumeVisible(): Boolean = resumeAvailable

internal fun SpxIronCondorState.cancelVisible(): Boolean = taskRunning

/** Today's open position, offered for resumed monitoring. */
internal fun SpxIronCondorState.position(): SpxIronCondorOpenPosition? = openPosition

/**
 * The progress indicator follows only a running check, not a scheduled task.
 */
internal fun SpxIronCondorState.progressVisible(): Boolean = running

internal fun SpxIronCondorState.message(): StrategyMessage? = message

internal fun SpxIronCondorState.stats(): SpxIronCondorStats? = stats

/** The checklist status of [step]; null while the step is unchecked. */
internal fun SpxIronCondorState.stepResult(step: ChecklistStep): ChecklistStepStatus? =
    strategyState.statusOf(step).takeUnless { it == ChecklistStepStatus.Unchecked }

/** A failed step (warning or error) is marked; a passed or unchecked one is not. */
internal val ChecklistStepStatus.passed: Boolean?
    get() = when (this) {
        // An unchecked step yields null, so it gets neither a passed nor a failed mark.
        ChecklistStepStatus.Unchecked -> null
        is ChecklistStepStatus.Success -> true
        is ChecklistStepStatus.Warning, is ChecklistStepStatus.Error -> false
    }

/** Why the step passed or failed, if the strategy said so. */
internal val ChecklistStepStatus.reason: StrategyMessage?
    get() = message

/**
 * While the screen is open: once the scheduled trade task has ended (finished, failed, cancelled
 * or gone), the screen is released for the next trade, the journal (stats, open position) is
 * reloaded and the preconditions are checked again.
 */
internal suspend fun SpxIronCondorController.watchPreconditions() {
    // The scheduled id is read again on each emission of the task list, not when the state
    // changes.
    TaskManager.tasks
        .map { tasks ->
            val id = state.value.scheduledTaskId
            // A task that is missing from the list counts as ended. There find gives null, and
            // null != false is true.
            id != null && tasks.find { it.id == id }?.state?.isTerminal != false
        }
        .distinctUntilChanged()
        .collect { ended ->
            if (ended) {
                // Clearing the id makes later emissions map to false, so the next task's end
                // passes distinctUntilChanged again.
                state.update { it.copy(scheduledTaskId = null) }
                refreshJournal()
                // The journal is reloaded before the preconditions are checked again.
                recheckPreconditions()
            }
        }
}
