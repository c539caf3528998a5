/*
 * Runs one SPX iron condor trade as a one-shot parallel task, choosing a path by mode: resume
 * monitoring a journaled position, enter at once after one preflight, or follow a timed sequence
 * of signal wait, precondition check, entry wait, preview and order. The strategy logic and its
 * state live in SpxIronCondorStrategy, and the task only orders its calls. A collector started in
 * execute mirrors every observed state into the TaskContext until the chosen path returns. Each
 * path that opens or resumes a position ends by awaiting monitorPosition.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.delayTo
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.today
import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.SpxIronCondorMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.task.AbstractTask
import com.weldenor.trading.lot.common.task.ExecutionMode
import com.weldenor.trading.lot.common.task.TaskContext
import com.weldenor.trading.lot.common.task.TaskLifecycle

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

import kotlin.time.Duration.Companion.minutes

/**
 * Ausführungstask für die SPX Iron Condor Position.
 *
 * Delegiert die Strategie-Logik (Vorbedingungen, Order, Monitoring, Journal)
 * an [SpxIronCondorStrategy].
 *
 * Betriebsmodi:
 *   [Mode.Scheduled]  Zeitgesteuerte Ausführung
 *   [Mode.Immediate]  Sofortige Ausführung
 *   [Mode.Resume]     [SpxIronCondorOpenPosition] aus Journal wiederaufnehmen
 */
class SpxIronCondorTask(
    val mode: Mode,
    val account: AccountKey,
    private val desks: StateFlow<Map<AccountKey, Desk>>,
    val transmit: Boolean,
    val settings: SpxIronCondorSettings,
    /** Vorbedingungen überspringen und Order-Platzierung erzwingen. */
    val ignorePreconditions: Boolean = false,
    /** Erwartete Kontrakte; wenn gesetzt, entfällt im Sofort-Modus die Ketten-Prüfung bei der Order. */
    val expectedContracts: List<Option>? = null,
) : AbstractTask("SPX Iron Condor", TaskLifecycle.ONE_SHOT, ExecutionMode.Parallel) {

    /**
     * Mode picks the path in execute. Resume carries an already open position, so that path checks
     * no desk and places no order.
     */
    sealed interface Mode {
        data object Scheduled : Mode
        data object Immediate : Mode
        data class Resume(val position: SpxIronCondorOpenPosition) : Mode
    }

    // Strategie-Instanz für diesen Task.
    private val strategy = SpxIronCondorStrategy().also { it.settings = settings }
    /**
     * These getters read through to the strategy each time, so outside observers see the same
     * flows the task mirrors.
     */
    val strategyState: StateFlow<ChecklistStrategyState> get() = strategy.state
    val alerts: SharedFlow<StrategyAlert> get() = strategy.alerts

    /**
     * coroutineScope keeps execute suspended until the launched collector ends too. A StateFlow
     * collect never completes on its own, so without the cancel in finally, execute would never
     * return.
     */
    override suspend fun execute(context: TaskContext): Unit = coroutineScope {
        // This gets one line per observed state. StateFlow conflates values, so states that change
        // quickly in a row may appear only as the latest one.
        val details = StringBuilder()
        val detailUpdater = launch {
            strategy.state.collect { state ->
                details.append(state.toString()).append('\n')
                context.update(state.message)
            }
        }
        try {
            when (mode) {
                is Mode.Resume -> {
                    strategy.announce(
                        SpxIronCondorMessage.ResumedFromJournal(
                            mode.position.fillCredit.fmt2(),
                            mode.position.stopLevel.fmt2(),
                        ),
                        StrategyStatus.Running,
                    )
                    strategy.monitorPosition(mode.position, desks)
                }
                Mode.Immediate -> runImmediate(context)
                Mode.Scheduled -> runScheduled(context)
            }
        } finally {
            // Kurz warten, damit letzte Zustandsänderungen noch gespiegelt werden.
            delay(100)
            detailUpdater.cancel()
            // The details are written once, after the collector stops, as a single multi-line
            // string.
            context.updateDetails(details.toString())
        }
    }

    /** Sofort-Modus: ein Preflight, keine Zeitsteuerung. */
    private suspend fun runImmediate(context: TaskContext) {
        // A missing desk, or a desk without orders, counts as not tradable. Unlike the scheduled
        // path, this path then stops without journaling a no-trade.
        val desk = desks.awaitHealthyDesk(account)
        if (desk == null || desk.orders == null) {
            strategy.reportAccountNotTradable()
            context.update("Konto nicht handelbar")
            return
        }
        val market = desk.market
        // Whether the checks run or are skipped, canPlaceOrder on the resulting state decides
        // whether an order follows.
        if (ignorePreconditions) {
            strategy.skipPreConditions(market, expectedContracts)
        } else {
            strategy.checkPreConditions(market, expectedContracts)
        }
        if (!strategy.state.value.canPlaceOrder) {
            context.update("Vorbedingung nicht erfüllt")
            return
        }
        // The deadline here is four minutes from now. When expectedContracts is given, it replaces
        // chain selection and chain matching is switched off. A null result ends the task without
        // monitoring.
        val position = strategy.placeOrder(
            desk = desk,
            quantity = settings.contracts,
            transmit = transmit,
            deadline = now() + 4.minutes,
            overrideContracts = expectedContracts,
            verifyChainMatch = expectedContracts == null,
        ) ?: return
        strategy.monitorPosition(position, desks)
    }

    /** Standard-Modus: zeitgesteuerte Automatik. */
    private suspend fun runScheduled(context: TaskContext) {
        // Every moment is built from today's New York date and New York time constants, so the
        // schedule follows that zone whatever the host zone is.
        val today = today(newYorkTimezone)
        val signalMoment = today.atTime(SpxIronCondorStrategy.SIGNAL_TIME_NY).toInstant(newYorkTimezone)
        val entryMoment = today.atTime(SpxIronCondorStrategy.ENTRY_TIME_NY).toInstant(newYorkTimezone)
        val entryTolerance = today.atTime(SpxIronCondorStrategy.ENTRY_TOLERANCE_NY).toInstant(newYorkTimezone)
        val deadline = today.atTime(SpxIronCondorStrategy.ENTRY_DEADLINE_NY).toInstant(newYorkTimezone)
        val retryUntil = today.atTime(SpxIronCondorStrategy.SIGNAL_RETRY_UNTIL_NY).toInstant(newYorkTimezone)

        // Spät-Start: Einstiegstoleranz schon vorbei.
        if (now() > entryTolerance) {
            context.update("Trade heute nicht mehr zeitgesteuert möglich.")
            strategy.announce(
                SpxIronCondorMessage.EntryTooLate(SpxIronCondorStrategy.ENTRY_TOLERANCE_NY.toString()),
                StrategyStatus.Error,
            )
            return
        }

        // 1) Warten bis zur Signalzeit.
        if (signalMoment > now()) {
            strategy.announce(SpxIronCondorMessage.WaitingUntil(SpxIronCondorStrategy.SIGNAL_TIME_NY.toString()))
            delayTo(signalMoment)
        }
        // Up to two minutes are allowed for the desk to become healthy. Failing that, the no-trade
        // is journaled as "AccountNotTradable".
        val desk = desks.awaitHealthyDesk(account, 2.minutes)   // Slow-Ready-Fenster
        if (desk == null || desk.orders == null) {
            strategy.reportAccountNotTradable()
            context.update("Konto nicht handelbar")
            strategy.journalNoTrade("AccountNotTradable")
            return
        }
        // 2) Vorbedingungen; Makro-Konflikt wird bis retryUntil toleriert.
        val market = desk.market
        // The scheduled checks pass no expected contracts. A macro conflict counts as tolerated
        // only until retryUntil.
        if (ignorePreconditions) {
            strategy.skipPreConditions(market, null)
        } else {
            strategy.checkPreConditions(
                market = market,
                scheduledWindow = SpxIronCondorStrategy.SCHEDULED_WINDOW_NY,
                tolerateMacroUntil = retryUntil,
            )
        }
        val state = strategy.state.value
        // Here the gate is failedStepKeys, not canPlaceOrder. The failed keys joined by "|" form
        // the journal reason, for example keys A and B give "A|B".
        if (!ignorePreconditions && state.failedStepKeys.isNotEmpty()) {
            context.update("Vorbedingung nicht erfüllt")
            strategy.journalNoTrade(state.failedStepKeys.joinToString("|") { it.name })
            return
        }
        // 3) Warten bis zur Einstiegszeit.
        if (entryMoment > now()) {
            strategy.announce(SpxIronCondorMessage.WaitingUntil(SpxIronCondorStrategy.ENTRY_TIME_NY.toString()))
            delayTo(entryMoment)
        }
        // 4) Frischer Desk-Abgleich vor dem Einstieg.
        val entryDesk = desks.awaitHealthyDesk(account, 1.minutes)
        if (entryDesk == null) {
            strategy.reportAccountNotTradable()
            strategy.journalNoTrade("AccountNotTradable")
            return
        }
        // 5) Preview bestimmen, dann Order platzieren.
        if (!ignorePreconditions) {
            // The preview gets entryTolerance as its time limit. If it leaves no placeable order,
            // the state's message text is journaled, or "NoContracts" when there is no message.
            strategy.determineAndPublishPreview(entryDesk.market, entryTolerance)

            if (!strategy.state.value.canPlaceOrder) {
                val reason = strategy.state.value.message?.toString() ?: "NoContracts"
                strategy.journalNoTrade(reason)
                return
            }
        }
        // Unlike immediate mode, the deadline is the fixed entry deadline of the day. An abandoned
        // entry is journaled through onEntryAbandon. With ignorePreconditions, both the preview
        // and the chain match are skipped.
        val position = strategy.placeOrder(
            desk = entryDesk,
            quantity = settings.contracts,
            transmit = transmit,
            deadline = deadline,
            overrideContracts = null,
            verifyChainMatch = !ignorePreconditions,
            onEntryAbandon = { reason -> strategy.journalNoTrade(reason) },
        ) ?: return
        strategy.monitorPosition(position, desks)
    }
}
