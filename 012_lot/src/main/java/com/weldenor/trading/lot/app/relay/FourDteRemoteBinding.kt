/*
 * Lets a remote controller preview, start and stop the 4DTE strategy on the desk, and publishes
 * progress as a FourDteStatus StateFlow. activate checks the licensed quantity, the account's TWS
 * connection, the option licences and the confirmed contract. It then sets ACTIVATING and submits
 * a FourDTETask to TaskManager; deactivate sets stopRequested and cancels that task. A coroutine
 * started in init watches TaskManager for the newest non-terminal FourDTETask and hands its id to
 * onRunningTaskChanged. That method either starts a collector that projects the task's checklist
 * state into the status, or settles the status to INACTIVE or ERROR once the task has ended.
 * runningTaskId, stopRequested, remoteParams and since are shared by these paths; activate,
 * deactivate and the end handling change them under mutex, while the projection collector reads
 * them without it.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.view.strategy.remoteText
import com.weldenor.trading.lot.app.view.strategy.render
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.FourDTEStrategy
import com.weldenor.trading.lot.business.strategy.FourDTETask
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskManager
import com.weldenor.trading.lot.relayclient.model.AccountId
import com.weldenor.trading.lot.relayclient.model.FourDteOptions
import com.weldenor.trading.lot.relayclient.model.FourDteParams
import com.weldenor.trading.lot.relayclient.model.FourDtePreview
import com.weldenor.trading.lot.relayclient.model.FourDteStatus
import com.weldenor.trading.lot.relayclient.model.RemoteChecklistStep
import com.weldenor.trading.lot.relayclient.model.RemoteStepState
import com.weldenor.trading.lot.relayclient.model.RemoteText
import com.weldenor.trading.lot.relayclient.model.StrategyDescription
import com.weldenor.trading.lot.relayclient.model.StrategyOptions
import com.weldenor.trading.lot.relayclient.model.StrategyParams
import com.weldenor.trading.lot.relayclient.model.StrategyPhase
import com.weldenor.trading.lot.relayclient.model.TransitionResult
import com.weldenor.trading.lot.relayclient.model.lotJson
import com.weldenor.trading.lot.relayclient.registry.LotStrategies
import com.weldenor.trading.lot.relayclient.registry.StrategyEntry

import java.util.Locale

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import mu.KotlinLogging

/**
 * Desk-seitige Anbindung der Strategie 4DTE an die Remote-Steuerung.
 *
 * Der laufende Auftrag ist ein [FourDTETask]; dessen [ChecklistStrategyState] wird beobachtet
 * und in einen Remote-Status projiziert.
 *
 * [deactivate] bricht den Auftrag nur ab; offene Positionen bleiben unverändert.
 */
object FourDteRemoteBinding : RemoteStrategyBinding, CoroutineScope by CoroutineScope(
    SupervisorJob() + Dispatchers.IO + catchWithLogging()
) {

    // ── Parameter ────────────────────────────────────────────────────────────

    override val entry: StrategyEntry<FourDteParams, FourDteOptions, FourDteStatus> = LotStrategies.FOUR_DTE

    /** Lizenz der Strategie — live gespiegelt. */
    override val licensed: StateFlow<Boolean> =
        LicenseManager.argon4DTEWeeklyLicensedState(this)

    private val logger = KotlinLogging.logger {}

    /**
     * A getter rather than a stored value, so it reads _status at call time even though _status is
     * declared further down.
     */
    override val status: StateFlow<FourDteStatus>
        get() = _status

    // ── Zustand ──────────────────────────────────────────────────────────────

    private val mutex = Mutex()
    // Aktueller Remote-Status
    private val _status = MutableStateFlow<FourDteStatus>(FourDteStatus(StrategyPhase.INACTIVE))

    /** ID des laufenden Auftrags, null im Leerlauf. */
    private var runningTaskId: TaskId? = null

    /** Beobachtet den Checklisten-Zustand des laufenden Auftrags. */
    private var stateCollector: Job? = null

    /** Startparameter des laufenden Auftrags — für die Anzeige des Auftragskopfes. */
    private var remoteParams: FourDteParams? = null
    /** Zeitpunkt des Auftragsstarts. */
    private var since: Instant? = null

    /** Der Benutzer hat den Stopp angefordert — ein Auslaufen löst den Fehlerzustand nicht aus. */
    private var stopRequested: Boolean = false

    // Vorbedingungen übergehen — Lizenz-Feature.
    private val ignoreAllowed: StateFlow<Boolean> = LicenseManager.featureIgnorePreconditionState(this)
    // Zeitgesteuerter Start — Lizenz-Feature.
    private val timeBasedAllowed: StateFlow<Boolean> = LicenseManager.featureTimeBasedTradingState(this)

    // ── Meldungen ──
    private val stopRequestedText = RemoteText("Remote-Stopp angefordert — offene Positionen bleiben bestehen.", "Remote stop requested — open positions remain untouched.")
    /**
     * Shown by onRunningTaskChanged when a task ends after a user stop, in place of any error the
     * run reported.
     */
    private val stoppedText       = RemoteText("Gestoppt — offene Positionen wurden nicht verändert.", "Stopped — open positions were not changed.")

    /**
     * Properties and init blocks run in source order, so this coroutine may run before the
     * properties declared below it are set. The watcher path (onRunningTaskChanged, project) only
     * reads properties declared above this block; keep it that way when moving fields. In the
     * distinctUntilChanged call, two values count as equal only when both are the same non-null
     * id.
     */
    init {
        // Folgt dem laufenden 4DTE-Auftrag des TaskManagers.
        launch {
            // Only the most recent non-terminal FourDTETask is followed. distinctUntilChanged drops
            // a repeated id, but null is always passed on, so a task that ended before it was
            // seen still gets its end handling.
            TaskManager.tasks
                .map { tasks ->
                    tasks.mapNotNull { TaskManager.getTask(it.id) }.filterIsInstance<FourDTETask>()
                        .lastOrNull { TaskManager.getTaskState(it.id)?.isTerminal == false }
                        ?.id
                }
                .distinctUntilChanged { old, new -> old == new && new != null }
                .collect { onRunningTaskChanged(it) }
        }
    }

    /** Darf die gespeicherte Order-Übertragung als Vorgabe übernommen werden? */
    private val storeTransmitAllowed = LicenseManager.featureStoreTransmitState(this)

    // ── Strategy-Impl ────────────────────────────────────────────────────────

    override suspend fun describe(): StrategyDescription<*, *> =
        StrategyDescription(
            defaults         = FourDteDefaultsStore.load()?.let {
                // No stored defaults gives null defaults. A stored transmit flag survives only
                // while the store-transmit feature is licensed; for example, stored true with the
                // feature off is offered as false.
                FourDteParams(AccountId(it.accountId), it.transmitToExchange && storeTransmitAllowed.value, it.quantity)
            },
            options          = currentOptions() as FourDteOptions,
        )

    /** Verfügbare Konten und freigeschaltete Optionen. */
    override suspend fun currentOptions(): StrategyOptions =
        FourDteOptions(
            accounts                = accountRefs(),
            ignorePreconditionsAllowed           = ignoreAllowed.value,
            waitForWindowAllowed        = timeBasedAllowed.value,
            asOf                     = Clock.System.now(),
        )

    /**
     * Vorschau ohne Order, live über die TWS — wirft die Strategie, kommt ein
     * "Vorschau fehlgeschlagen"; ohne TWS-Verbindung eine klare Ansage.
     */
    override suspend fun preview(params: StrategyParams): JsonObject {
        // Only a healthy active market is used. Otherwise the reply carries just a bilingual
        // message and a timestamp, with no contract and no orders.
        val market = ConnectionManager.activeMarket.value.value?.takeIf { it.healthy }
            ?: return lotJson.encodeToJsonElement(FourDtePreview.serializer(), FourDtePreview(
                message = noTwsPreviewText.de, messageText = noTwsPreviewText,
                asOf = Clock.System.now(),
            )).jsonObject
        // Builds an order preview only; no order is placed here.
        val outcome = try {
            FourDTEStrategy().buildOrderPreview(market)
        } catch (e: Exception) {
            // Any exception becomes null, which the when below turns into the generic
            // preview-failed message.
            logger.warn(e) { "4DTE Remote-Vorschau fehlgeschlagen" }
            null
        }
        // Three shapes: null after an exception, Err with the strategy's own message rendered in
        // German plus its bilingual text, and Ok with the contract symbol and the orders.
        val dto = when (outcome) {
            null -> FourDtePreview(message = previewFailedText.de, messageText = previewFailedText, asOf = Clock.System.now())
            is Outcome.Err -> FourDtePreview(
                message = outcome.error.render(Locale.GERMAN),
                messageText = outcome.error.remoteText(),
                asOf = Clock.System.now(),
            )
            is Outcome.Ok -> FourDtePreview(
                contract = outcome.value.symbol,
                orders = outcome.value.orders,
                asOf = Clock.System.now(),
            )
        }
        // Encoded with the same lotJson serializer as the no-TWS reply, so the caller always gets
        // a FourDtePreview object.
        return lotJson.encodeToJsonElement(FourDtePreview.serializer(), dto).jsonObject
    }

    /**
     * Startet den Auftrag. Ohne TWS-Verbindung des Kontos wird der Start abgelehnt.
     */
    override suspend fun activate(params: StrategyParams): TransitionResult = mutex.withLock {
        // Smart-casts params for the rest of the method; params of another strategy type throw
        // ClassCastException before any state changes.
        params as FourDteParams
        // Quantity-Obergrenze der Lizenz.
        val exceeded = FourDTEStrategy.quantityLimitViolation(params.quantity, LicenseManager.argon4DTEWeeklyMaxQuantity)
        // The quantity limit is checked before the running-task check, so an over-limit request is
        // rejected even while a task runs.
        if (exceeded != null)
            return TransitionResult.Rejected(exceeded.render(Locale.GERMAN), exceeded.remoteText())
        // A task counts as running only if TaskManager still knows it and its state is not
        // terminal.
        val running = runningTaskId?.let { TaskManager.getTaskState(it) }?.takeUnless { it.isTerminal }
        // A repeated start submits nothing and returns the current status.
        if (running != null) return TransitionResult.AlreadyInTargetState(status.value)
        // Drops the id of a task that has ended or is unknown, so the checks below start from
        // idle.
        runningTaskId = null

        val account = AccountKey(params.accountId.value)
        val desk = ConnectionManager.desks.value[account]
        // A missing desk for the account, or a desk without orders, rejects the start.
        if (desk?.orders == null) return rejected(noTwsStartText)

        // Freigabe der Optionen prüfen
        if (params.ignorePreconditions && !ignoreAllowed.value)
            // Licence flags are read live at call time, so a licence change applies to the next
            // start.
            return rejected(ignoreNotLicensedText)
        if (params.waitForWindow && !timeBasedAllowed.value)
            return rejected(timeBasedNotLicensedText)

        // Sofort-Start nur mit bestätigtem Kontrakt; der zeitgesteuerte Start kommt ohne aus.
        val expected = if (params.waitForWindow) null
                       else params.expectedContract ?: return rejected(previewRequiredText)
        // A time-based start passes null. An immediate start needs a symbol that Option.fromSymbol
        // accepts. The return inside the catch leaves activate itself, since let and withLock are
        // inline, and withLock still releases the lock.
        val expectedContract = expected?.let {
            try {
                Option.fromSymbol(it)
            } catch (e: IllegalArgumentException) {
                logger.warn(e) { "Remote 4DTE: ungültiger bestätigter Kontrakt" }
                // Echoes the rejected symbol back in both languages.
                return rejected(RemoteText("Ungültiger bestätigter Kontrakt: $expected", "Invalid confirmed contract: $expected"))
            }
        }

        // Cleared first, so a stop of an earlier run does not make this run's end look like a user
        // stop.
        stopRequested = false
        remoteParams = params
        since = Clock.System.now()
        // ACTIVATING stays visible until the collector receives the task's first non-null state
        // and replaces the whole status.
        _status.update {
            FourDteStatus(StrategyPhase.ACTIVATING, params, since, startRequestedText.de, startRequestedText, preconditionsIgnored = params.ignorePreconditions)
        }

        // The watcher may see the new task at once, but onRunningTaskChanged waits for the mutex
        // held here. It therefore sees runningTaskId already set to this id.
        val taskId = TaskManager.submit(FourDTETask(
            size = params.quantity,
            account = account.value,
            desks = ConnectionManager.desks,
            transmit = params.transmitToExchange,
            ignorePreconditions = params.ignorePreconditions,
            wait = params.waitForWindow,
            expectedContract = expectedContract,
        ))
        runningTaskId = taskId
        // Defaults are saved only after a successful submit. The requested transmit flag is stored
        // as given; describe applies the licence when reading it back.
        FourDteDefaultsStore.store(SimpleTradeDefaults(params.accountId.value, params.transmitToExchange, params.quantity))
        logger.info { "4DTE remote gestartet (Task $taskId)" }
        // The returned status still shows ACTIVATING.
        return TransitionResult.Applied(status.value)
    }

    /**
     * Bricht den laufenden Auftrag ab; offene Positionen bleiben unverändert.
     */
    override suspend fun deactivate(): TransitionResult = mutex.withLock {
        // Nothing tracked means the strategy is already inactive.
        val taskId = runningTaskId
            ?: return TransitionResult.AlreadyInTargetState(status.value)
        val state = TaskManager.getTaskState(taskId)
        // If the task has ended or is unknown, the status is cleaned up here directly instead of
        // cancelling; the previous message is kept.
        if (state == null || state.isTerminal) {
            // bereits beendet
            runningTaskId = null
            stopRequested = false
            remoteParams = null; since = null
            _status.update { it.copy(phase = StrategyPhase.INACTIVE, activeParams = null, since = null) }
            return TransitionResult.AlreadyInTargetState(status.value)
        }
        // Set before cancelling, so both project and the end handling report a stop (DEACTIVATING,
        // then INACTIVE with stoppedText) rather than ERROR.
        stopRequested = true
        _status.update { it.copy(phase = StrategyPhase.DEACTIVATING, message = stopRequestedText.de, messageText = stopRequestedText) }
        // Only requests cancellation. The phase stays DEACTIVATING until the watcher sees the task
        // turn terminal and onRunningTaskChanged(null) sets INACTIVE.
        TaskManager.cancel(taskId)
        logger.info { "4DTE remote gestoppt (Task $taskId)" }
        return TransitionResult.Applied(status.value)
    }

    // ── Auftragskopf & Status-Projektion ─────────────────────────────────────

    /**
     * Wechselt die betrachtete Auftrags-Referenz. Der Abschluss des Auftrags endet im
     * Leerlauf: INACTIVE beim Stopp, ERROR bei Fehlschlag.
     */
    private suspend fun onRunningTaskChanged(id: TaskId?) {
        // Stops and waits for the old collector before taking the lock, so no late projection of
        // the old task can overwrite the status written below.
        stateCollector?.cancelAndJoin()
        stateCollector = null
        mutex.withLock {
            // previous is the task tracked so far; the watcher's id replaces it, and the branch
            // below may put it back.
            val previous = runningTaskId
            runningTaskId = id
            if (id == null) {
                // Nothing tracked, or the tracked task is still running: nothing has ended.
                if (previous == null || TaskManager.getTaskState(previous)?.isTerminal == false) {
                    // If the tracked task has not reached a terminal state, keep it tracked; only
                    // a terminal or vanished task reaches the end handling below.
                    runningTaskId = previous
                    return
                }
                // Endzustand des beendeten Auftrags
                val finalState = previous?.let { (TaskManager.getTask(it) as? FourDTETask) }
                    ?.strategyState?.value
                // A user stop always ends INACTIVE. Otherwise the final state decides; if the task
                // is gone from TaskManager there is no final state, which also gives INACTIVE.
                // Example: no stop and one step in Error gives phase ERROR with the final state's
                // message.
                val ended = if (stopRequested) null
                            else if (finalState.endedInError()) finalState else null
                _status.update {
                    it.copy(
                        phase       = if (ended == null) StrategyPhase.INACTIVE else StrategyPhase.ERROR,
                        activeParams      = null,
                        since       = null,
                        message     = when {
                            // The stop message wins over any error message the run left.
                            stopRequested -> stoppedText.de
                            // If the failed state has no message of its own, the last status
                            // message is kept.
                            ended != null -> ended.message?.render(Locale.GERMAN) ?: it.message
                            else -> it.message
                        },
                        messageText = when {
                            stopRequested -> stoppedText
                            ended != null -> ended.message?.remoteText() ?: it.messageText
                            else -> it.messageText
                        },
                    )
                }
                // Reset only after the status is written, since the message choice above still
                // reads stopRequested.
                stopRequested = false
                remoteParams = null; since = null
                return
            }
        }
        // id is non-null here. If the task is gone or is not a FourDTETask, no collector starts
        // and the status keeps its last value.
        val task = TaskManager.getTask(id ?: return) as? FourDTETask ?: return
        // Checklisten-Zustand des Auftrags beobachten und projizieren
        stateCollector = launch {
            // Runs outside the mutex; null states are skipped, so ACTIVATING stays until the task
            // publishes a real state.
            task.strategyState.collect { state ->
                if (state == null) return@collect
                // Each emission replaces the whole status, including message and steps, with the
                // projection.
                _status.update { project(state) }
            }
        }
    }

    /**
     * Endete der Lauf mit einer Fehlermeldung? Eine eigene Abbruch-Meldung (Stopp) zählt nicht —
     * dem arbeitet der Aufrufer zuvor, indem er den Benutzer-Stopp ausnimmt.
     */
    private fun ChecklistStrategyState?.endedInError() =
        this != null && (status is StrategyStatus.Error || steps.any { it.status is ChecklistStepStatus.Error })

    /** Projiziert den Checklisten-Zustand des Auftrags in den Remote-Status. */
    private fun project(state: ChecklistStrategyState): FourDteStatus = FourDteStatus(
        phase = when {
            // A pending stop takes priority, so a task reporting Error while being cancelled still
            // shows DEACTIVATING.
            stopRequested -> StrategyPhase.DEACTIVATING
            // Only the overall status decides ERROR here. Step errors alone still show ACTIVE,
            // whereas endedInError also counts them at the end of a run.
            state.status is StrategyStatus.Error -> StrategyPhase.ERROR
            else -> StrategyPhase.ACTIVE
        },
        activeParams      = remoteParams,
        since       = since,
        message     = state.message?.render(Locale.GERMAN),
        messageText = state.message?.remoteText(),
        steps       = state.steps.map { step ->
            RemoteChecklistStep(
                label         = step.key.render(Locale.GERMAN),
                state       = when (step.status) {
                    is ChecklistStepStatus.Unchecked -> RemoteStepState.UNCHECKED
                    is ChecklistStepStatus.Success   -> RemoteStepState.SUCCESS
                    is ChecklistStepStatus.Warning   -> RemoteStepState.WARNING
                    is ChecklistStepStatus.Error     -> RemoteStepState.ERROR
                },
                message     = step.status.message?.render(Locale.GERMAN),
                labelText     = step.key.remoteText(),
                messageText = step.status.message?.remoteText(),
            )
        },
        preconditionsIgnored     = state.ignored,
    )

    /**
     * Puts the German text in the plain message field and the bilingual text alongside it, as
     * everywhere else in this binding.
     */
    private fun rejected(text: RemoteText) = TransitionResult.Rejected(text.de, text)

    // ── Meldungen ──
    private val noTwsPreviewText        = RemoteText("Der Desktop hat keine TWS-Verbindung — Vorschau nicht möglich.", "The desktop has no TWS connection — preview not possible.")
    /**
     * These texts are declared after the init block; only activate and preview use them, not the
     * watcher path.
     */
    private val noTwsStartText          = RemoteText("Der Desktop hat keine TWS-Verbindung — Start nicht möglich.", "The desktop has no TWS connection — start not possible.")
    private val previewFailedText       = RemoteText("Vorschau fehlgeschlagen — Desktop prüfen.", "Preview failed — check the desktop.")
    private val startRequestedText      = RemoteText("Remote-Start angefordert …", "Remote start requested …")
    /**
     * Names the licence feature so the controller user knows which feature is missing.
     */
    private val ignoreNotLicensedText   = RemoteText("Vorbedingungen übergehen ist nicht lizenziert (FEATURE_IGNORE_PRECONDITION).", "Ignoring preconditions is not licensed (FEATURE_IGNORE_PRECONDITION).")
    private val timeBasedNotLicensedText = RemoteText("Zeitgesteuerter Start ist nicht lizenziert (FEATURE_TIME_BASED_TRADING).", "Time-based start is not licensed (FEATURE_TIME_BASED_TRADING).")
    private val previewRequiredText     = RemoteText("Sofort-Start erfordert die bestätigte Kontrakt-Vorschau — bitte Controller-App aktualisieren.", "Immediate start requires the confirmed contract preview — please update the controller app.")
}
