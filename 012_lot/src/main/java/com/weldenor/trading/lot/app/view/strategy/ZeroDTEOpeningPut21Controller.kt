/*
 * Bridges the opening put strategy to a view by keeping one observable state that merges the local
 * strategy's state, the state of a running opening put task, saved defaults and license feature
 * flags. Coroutines started at construction feed that state and recheck preconditions when the
 * market turns healthy or a feature flag emits. The view reads state, calls the setters, then
 * startTrade submits a task through TaskManager and records its id. That id blocks further
 * submissions until the task leaves the non-terminal list.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.relay.OpeningPutDefaultsStore
import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.app.view.helper.presetTransmit
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.ZeroDTEOpeningPut21Strategy
import com.weldenor.trading.lot.business.strategy.ZeroDTEOpeningPut21Task
import com.weldenor.trading.lot.business.strategy.state.ChecklistStep
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskManager
import com.weldenor.trading.lot.relayclient.form.Presets
import com.weldenor.trading.lot.relayclient.model.AccountId
import com.weldenor.trading.lot.relayclient.model.OpeningPutParams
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
import kotlinx.datetime.LocalTime

/**
 * SupervisorJob ties every coroutine here to parentJob, so cancelling the parent stops them all,
 * while one failing child does not cancel its siblings; failures go to the catchWithLogging
 * handler.
 */
internal class ZeroDTEOpeningPut21Controller(parentJob: Job) :
    CoroutineScope by CoroutineScope(
        SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging()) {

  internal val strategy: ZeroDTEOpeningPut21Strategy = ZeroDTEOpeningPut21Strategy()

  /**
   * Each access reads the current active market flow, so the collector in init stays bound to the
   * flow that was active at construction.
   */
  val market: StateFlow<Market?>
    get() = ConnectionManager.activeMarket.value

  val validTimeNY: ClosedRange<LocalTime>
    get() = strategy.validTimeNY

  val validTimeLocal: ClosedRange<LocalTime>
    get() = strategy.validTimeLocal

  val startMoveUp: LocalTime
    get() = strategy.startMoveUp

  val startMoveUpLocal: LocalTime
    get() = strategy.startMoveUpLocal

  /**
   * Seeding from the strategy's current value means the view never sees an empty strategy state
   * before the collector below runs.
   */
  val state = MutableStateFlow(ZeroDTEOpeningPut21State(strategyState = strategy.state.value))

  val alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)

  private var taskStrategyCollectorJob: Job? = null

  val stepWeekdayTime: ChecklistStep
    get() = strategy.stepWeekdayTime

  val stepMoveUp: ChecklistStep
    get() = strategy.stepMoveUp

  val stepOption: ChecklistStep
    get() = strategy.stepOption

  /**
   * Null both when there is no market and when it is unhealthy, so callers just return early.
   */
  private val healthyMarket
    get() = market.value?.takeIf { it.healthy }

  val deskSelection: AccountChoice =
      AccountChoice(this) {
        // preselect the account saved with the opening put defaults
        OpeningPutDefaultsStore.load()?.accountId?.value
      }

  init {
    launch {
      market
          .map { it?.healthy == true }
          .distinctUntilChanged()
          .collect { healthy ->
            // recheck strategy preconditions when the market becomes healthy.
            if (healthy) {
              recheckPreconditions()
            }
          }
    }

    launch {
      // Both this collector and the task collector below write strategyState, and the latest
      // emission from either wins.
      strategy.state.collect { strategyState ->
        state.update { it.copy(strategyState = strategyState) }
      }
    }

    launch {
      // Picks the first non-terminal task that is an opening put task; distinctUntilChanged drops
      // repeats of the same task, so a collector is not relaunched on every task list change.
      TaskManager.tasks
          .map { tasks -> tasks.filter { !it.state.isTerminal }.mapNotNull { TaskManager.getTask(it.id) }.filterIsInstance<ZeroDTEOpeningPut21Task>().firstOrNull() }
          .distinctUntilChanged()
          .collect { task ->
            if (task == null) {
              // the scheduled task has finished or was cancelled.
              taskStrategyCollectorJob?.cancel()
              // Resetting to null lets the next task get its own collector.
              taskStrategyCollectorJob = null
              // Clearing the id re-enables startTrade.
              state.update { it.copy(scheduledTaskId = null) }
            } else if (taskStrategyCollectorJob == null) {
              // A collector is launched only when none exists, so later emissions of a non-null
              // task reuse the running one.
              taskStrategyCollectorJob = launch {
                task.strategy.state.collect { strategyState ->
                  state.update { it.copy(strategyState = strategyState) }
                }
              }
            }
          }
    }

    launch {
      val defaults = OpeningPutDefaultsStore.load()
      launch {
        // apply the saved transmit flag.
        state.update { it.copy(transmit = presetTransmit(defaults?.transmitToExchange), transmitReady = true) }
      }

      // A saved quantity is kept only if quantityLimitViolation returns null against the license
      // maximum; 1 is passed as the fallback.
      val savedQuantity =
          Presets.value(defaults?.quantity, 1) { quantity ->
            ZeroDTEOpeningPut21Strategy.quantityLimitViolation(
                quantity, LicenseManager.argonOpeningPutMaxQuantity) == null
          }
      state.update { it.copy(quantity = savedQuantity) }
      defaults ?: return@launch
    }

    launch {
      // the ignore-precondition feature changes which preconditions apply.
      LicenseManager.featureIgnorePreconditionState(this).collect { available -> state.update { it.copy(ignorePreconditionAvailable = available) }; recheckPreconditions() }
    }

    launch {
      // the time-based trading feature changes which preconditions apply.
      LicenseManager.featureTimeBasedTradingState(this).collect { available -> state.update { it.copy(timeBasedTradingAvailable = available) }; recheckPreconditions() }
    }
  }

  /** Rechecks the strategy preconditions on the healthy market. */
  fun recheckPreconditions() {
    // Without a healthy market this does nothing; the check runs asynchronously and its result
    // arrives through strategy.state.
    val market = healthyMarket ?: return
    launch { strategy.checkPreConditions(market) }
  }

  fun setQuantity(value: Int) {
    state.update { it.copy(quantity = value) }
  }

  fun setTransmit(value: Boolean) {
    state.update { it.copy(transmit = value) }
  }

  fun skipPreconditions() {
    val market = healthyMarket ?: return
    launch { strategy.skipPreConditions(market) }
  }

  /** Submits an opening put task for the selected account. */
  fun startTrade(wait: Boolean) {
    // One snapshot is read so all fields used below belong to the same state.
    val selection = state.value

    // Submits only when no task is scheduled and a quantity is set.
    if (selection.scheduledTaskId == null && selection.quantity != null) {
      val quantity = selection.quantity!!
      val account =
          when (wait) {
            // Waiting trades use the chosen account as is, while immediate trades require a
            // healthy desk with orders and use its ref, returning without submitting otherwise.
            true -> deskSelection.chosen.value ?: return
            else -> deskSelection.value.value?.takeIf { it.healthy && it.orders != null }?.ref
              ?: return
          }

      TaskManager.submit(
              ZeroDTEOpeningPut21Task(
                  size = quantity,
                  account = account.value,
                  desks = ConnectionManager.desks,
                  transmit = selection.transmit,
                  ignorePreconditions = selection.strategyState.ignored,
                  wait = wait,
                  expectedContract =
                      when {
                        // Only immediate trades pin the first contract of the current order
                        // preview; waiting trades pass null.
                        !wait -> selection.strategyState.orderPreview?.contracts?.firstOrNull()
                        else -> null
                      }))
          .also { taskId -> state.update { it.copy(scheduledTaskId = taskId) } }

      // Defaults are stored in a separate coroutine, so the submission does not wait on the store.
      launch {
        // remember the settings of this trade as opening put defaults.
        OpeningPutDefaultsStore.store(
            OpeningPutParams(
                accountId = AccountId(account.value),
                transmitToExchange = selection.transmit,
                quantity = quantity,
                waitForWindow = wait))
      }
    }
  }

  /** Cancels the scheduled trade task, if any. */
  fun cancelTrade() {
    // Only the cancel request is sent here; scheduledTaskId is cleared later by the task collector
    // once the task leaves the non-terminal list.
    state.value.scheduledTaskId?.let { scheduledTaskId ->
      TaskManager.cancel(scheduledTaskId)
    }
  }
}
