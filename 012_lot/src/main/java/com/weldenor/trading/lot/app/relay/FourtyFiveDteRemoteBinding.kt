/*
 * Connects remote start, stop, preview and status requests to the 45DTE strategy running on the
 * desktop. activate checks the desk connection, licenses and confirmed contracts, then submits a
 * FourtyFiveDTETask and records its id. deactivate cancels that task. A collector started in init
 * watches TaskManager.tasks and calls onRunningTaskChanged, which either attaches a projection of
 * the task's checklist state to status or, once the task is gone, sets the final phase.
 * runningTaskId, remoteParams, since and stopRequested are shared by these paths, and the mutex
 * guards their changes in activate, deactivate and onRunningTaskChanged.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.view.strategy.remoteText
import com.weldenor.trading.lot.app.view.strategy.render
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.FourtyFiveDTEStrategy
import com.weldenor.trading.lot.business.strategy.FourtyFiveDTETask
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskManager
import com.weldenor.trading.lot.relayclient.model.AccountId
import com.weldenor.trading.lot.relayclient.model.FourtyFiveDteOptions
import com.weldenor.trading.lot.relayclient.model.FourtyFiveDteParams
import com.weldenor.trading.lot.relayclient.model.FourtyFiveDtePreview
import com.weldenor.trading.lot.relayclient.model.FourtyFiveDteStatus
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
 * Fernbindung für die 45DTE-Strategie. Die Aktivierung startet einen [FourtyFiveDTETask],
 * die Deaktivierung bricht ihn ab (offene Positionen bleiben unverändert), und der Status
 * wird aus dem Checklisten-Zustand der laufenden Aufgabe projiziert.
 */
object FourtyFiveDteRemoteBinding :
    RemoteStrategyBinding,
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO + catchWithLogging()) {

    override val entry = LotStrategies.FOURTY_FIVE_DTE
    override val licensed: StateFlow<Boolean> = LicenseManager.argon45DTEStrangleLicensedState(this)

    private val logger = KotlinLogging.logger {}

    /**
     * Starts INACTIVE with no params, steps or message, and stays that way until activate or the
     * task watcher changes it.
     */
    private val mutableStatus = MutableStateFlow(FourtyFiveDteStatus(phase = StrategyPhase.INACTIVE))
    override val status: StateFlow<FourtyFiveDteStatus> = mutableStatus

    /**
     * Serializes activate, deactivate and the bookkeeping in onRunningTaskChanged, so the check of
     * runningTaskId and the changes that follow it are not interleaved.
     */
    private val mutex = Mutex()

    /** Id der laufenden 45DTE-Aufgabe; null wenn inaktiv. */
    private var runningTaskId: TaskId? = null

    /** Beobachtet den Checklisten-Zustand der laufenden Aufgabe fuer den Live-Status. */
    private var stateCollector: Job? = null

    /** Vom Controller angeforderte Fern-Parameter des laufenden Starts (bis zum Beenden). */
    private var remoteParams: FourtyFiveDteParams? = null

    /** Zeitpunkt des aktuellen Starts; null wenn inaktiv. */
    private var since: Instant? = null

    /** Gesetzt waehrend eines angeforderten (noch nicht beendeten) Stopps -> Phase DEACTIVATING. */
    private var stopRequested = false

    // Erteilte Lizenzen innerhalb der Laufzeit dieser Bindung (fuer die Fern-Optionen).
    private val ignoreAllowed: StateFlow<Boolean> = LicenseManager.featureIgnorePreconditionState(this)
    private val timeBasedAllowed: StateFlow<Boolean> = LicenseManager.featureTimeBasedTradingState(this)

    /**
     * Each text carries German and English; the German string also fills the plain message fields,
     * as rejected and the preview do.
     */
    private val noTwsPreviewText = RemoteText(
        de = "Der Desktop hat keine TWS-Verbindung — Vorschau nicht möglich.",
        en = "The desktop has no TWS connection — preview not possible.",
    )
    private val noTwsStartText = RemoteText(
        de = "Der Desktop hat keine TWS-Verbindung — Start nicht möglich.",
        en = "The desktop has no TWS connection — start not possible.",
    )
    private val previewFailedText = RemoteText(
        de = "Vorschau fehlgeschlagen — Desktop prüfen.",
        en = "Preview failed — check the desktop.",
    )
    private val ignoreNotLicensedText = RemoteText(
        de = "Vorbedingungen übergehen ist nicht lizenziert (FEATURE_IGNORE_PRECONDITION).",
        en = "Ignoring preconditions is not licensed (FEATURE_IGNORE_PRECONDITION).",
    )
    private val timeBasedNotLicensedText = RemoteText(
        de = "Zeitgesteuerter Start ist nicht lizenziert (FEATURE_TIME_BASED_TRADING).",
        en = "Time-based start is not licensed (FEATURE_TIME_BASED_TRADING).",
    )
    private val previewRequiredText = RemoteText(
        de = "Sofort-Start erfordert die bestätigte Kontrakt-Vorschau — bitte Controller-App aktualisieren.",
        en = "Immediate start requires the confirmed contract preview — please update the controller app.",
    )
    private val startRequestedText = RemoteText(
        de = "Remote-Start angefordert …",
        en = "Remote start requested …",
    )
    private val stopRequestedText = RemoteText(
        de = "Remote-Stopp angefordert — offene Positionen bleiben bestehen.",
        en = "Remote stop requested — open positions remain untouched.",
    )
    private val stoppedText = RemoteText(
        de = "Gestoppt — offene Positionen wurden nicht verändert.",
        en = "Stopped — open positions were not changed.",
    )

    /**
     * Property initializers and this init block run in textual order, so the watcher is launched
     * after the fields above are set.
     */
    init {
        // Beobachtet Aufgaben-Verwalter: haengt Statusprojektion an die laufende 45DTE-Aufgabe an
        // und meldet das Beenden, um ACTIVATING -> ACTIVE/INACTIVE zu schalten. null wird stets
        // weitergereicht, damit auch ein Ende vor dem ersten Sehen des Tasks gemeldet wird.
        launch {
            // Picks the id of the first non-terminal task that resolves to a FourtyFiveDTETask, or
            // null when there is none.
            TaskManager.tasks
                .map { tasks -> tasks.filter { !it.state.isTerminal }.mapNotNull { TaskManager.getTask(it.id) }.filterIsInstance<FourtyFiveDTETask>().firstOrNull()?.id }
                .distinctUntilChanged { old, new -> old == new && new != null }
                .collect { id -> onRunningTaskChanged(id) }
        }
    }

    /**
     * Used only in describe, to mask the stored transmit flag with the current license.
     */
    private val storeTransmitAllowed: StateFlow<Boolean> = LicenseManager.featureStoreTransmitState(this)

    /**
     * The plain reason is the German text; the full bilingual text goes along for the client.
     */
    private fun rejected(text: RemoteText): TransitionResult.Rejected = TransitionResult.Rejected(text.de, text)

    // ---------- Beschreibung / Vorschau / Start / Stopp ----------

    override suspend fun describe(): StrategyDescription<*, *> {
        // The stored defaults are written by activate; with none stored, the description carries
        // null params.
        val defaults = FourtyFiveDteDefaultsStore.load()
        val params = defaults?.let {
            FourtyFiveDteParams(
                accountId = AccountId(it.accountId),
                transmitToExchange = it.transmitToExchange && storeTransmitAllowed.value,
                quantity = it.quantity,
            )
        }
        // The cast holds because currentOptions of this object always builds FourtyFiveDteOptions.
        return StrategyDescription(params, emptyList(), currentOptions() as FourtyFiveDteOptions)
    }

    /**
     * The license flags are read at call time, and asOf stamps when this snapshot was taken.
     */
    override suspend fun currentOptions(): StrategyOptions = FourtyFiveDteOptions(
        accounts = accountRefs(),
        asOf = Clock.System.now(),
        ignorePreconditionsAllowed = ignoreAllowed.value,
        waitForWindowAllowed = timeBasedAllowed.value,
    )

    override suspend fun preview(params: StrategyParams): JsonObject {
        // Vorschau nutzt den aktiven Desktop-Markt — gibt es keine gesunde Verbindung,
        // gibt es nichts vorzuschlagen.
        val market = ConnectionManager.activeMarket.value.value
        // Without a healthy active market, a message-only preview is returned and no strategy is
        // built.
        if (market == null || !market.healthy) {
            return lotJson.encodeToJsonElement(
                FourtyFiveDtePreview.serializer(),
                FourtyFiveDtePreview(
                    message = noTwsPreviewText.de,
                    messageText = noTwsPreviewText,
                    asOf = Clock.System.now(),
                ),
            ).jsonObject
        }
        // Vorschau ueber eine frische Strategie-Instanz; Fehler werden geloggt und als fehlgeschlagen gemeldet.
        val outcome = try {
            // Any exception is logged and turned into null, which is reported below as the generic
            // preview failure.
            FourtyFiveDTEStrategy().buildOrderPreview(market)
        } catch (e: Exception) {
            logger.warn(e) { "45DTE Remote-Vorschau fehlgeschlagen" }
            null
        }
        // null gives the failure text, Ok lists the contract symbols and orders, and Err renders
        // the strategy's error in German and as a remote text.
        val dto = when (outcome) {
            null -> FourtyFiveDtePreview(message = previewFailedText.de, messageText = previewFailedText, asOf = Clock.System.now())
            is Outcome.Ok -> FourtyFiveDtePreview(
                contracts = outcome.value.contracts.map { it.symbol },
                orders = outcome.value.orders,
                asOf = Clock.System.now(),
            )
            is Outcome.Err -> FourtyFiveDtePreview(
                message = outcome.error.render(Locale.GERMAN),
                messageText = outcome.error.remoteText(),
                asOf = Clock.System.now(),
            )
        }
        return lotJson.encodeToJsonElement(FourtyFiveDtePreview.serializer(), dto).jsonObject
    }

    override suspend fun activate(params: StrategyParams): TransitionResult = mutex.withLock {
        // The params must be FourtyFiveDteParams; any other type throws ClassCastException here.
        val p = params as FourtyFiveDteParams

        // Idempotent: laeuft die gemeldete Id noch als nicht-terminale Aufgabe -> keine Wirkung;
        // ist der Zustand verschwunden/terminal -> zuruecksetzen, dann neu starten.
        val current = runningTaskId
        // A task unknown to TaskManager has a null state, and null == false is false, so it counts
        // as not running and a new start proceeds.
        if (current != null && TaskManager.getTaskState(current)?.isTerminal == false) {
            return TransitionResult.AlreadyInTargetState(mutableStatus.value)
        }
        // Clears a stale id first, so a rejection below leaves nothing tracked.
        runningTaskId = null

        val accountId = AccountKey(p.accountId.value)
        val desk = ConnectionManager.desks.value[accountId]
        // A start needs a desk for the account with an order connection; otherwise it is rejected
        // before any state changes.
        if (desk?.orders == null) return rejected(noTwsStartText)

        // Both flags are checked against the licenses as they stand now; the first failing check
        // decides the rejection text.
        if (p.ignorePreconditions && !ignoreAllowed.value) return rejected(ignoreNotLicensedText)
        if (p.waitForWindow && !timeBasedAllowed.value) return rejected(timeBasedNotLicensedText)

        // Kontrakte aus der Bestaetigung; im zeitgesteuerten Modus keine (null).
        val contracts = if (p.waitForWindow) {
            // Time-based mode passes no contracts to the task, so no preview confirmation is
            // required.
            null
        } else {
            // An immediate start needs the contract symbols the controller confirmed from a
            // preview; a client that sends none is told to update.
            val expected = p.expectedContracts ?: return rejected(previewRequiredText)
            try {
                // Only IllegalArgumentException from a bad symbol is turned into a rejection that
                // lists all the confirmed symbols.
                expected.map { Option.fromSymbol(it) }
            } catch (e: IllegalArgumentException) {
                logger.warn(e) { "Remote 45DTE: ungültige bestätigte Kontrakte" }
                return rejected(
                    RemoteText(
                        de = "Ungültige bestätigte Kontrakte: " + expected.joinToString(" / "),
                        en = "Invalid confirmed contracts: " + expected.joinToString(" / "),
                    ),
                )
            }
        }

        // These fields are set before the status and the task, because project reads remoteParams,
        // since and stopRequested as soon as the task emits state.
        stopRequested = false
        remoteParams = p
        since = Clock.System.now()
        // The status shows ACTIVATING until the watcher attaches the projection, which then
        // reports ACTIVE, ERROR or DEACTIVATING.
        mutableStatus.update {
            FourtyFiveDteStatus(
                phase = StrategyPhase.ACTIVATING,
                activeParams = params,
                since = since,
                message = startRequestedText.de,
                messageText = startRequestedText,
                preconditionsIgnored = p.ignorePreconditions,
            )
        }

        val taskId = TaskManager.submit(
            FourtyFiveDTETask(
                size = p.quantity,
                account = accountId.value,
                desks = ConnectionManager.desks,
                transmit = p.transmitToExchange,
                ignorePreconditions = p.ignorePreconditions,
                wait = p.waitForWindow,
                expectedContracts = contracts,
            ),
        )
        // The watcher in init may also set this id when it sees the task; both paths record the id
        // returned by submit.
        runningTaskId = taskId
        // Parameter als Vorgaben fuer die naechste Beschreibung merken.
        FourtyFiveDteDefaultsStore.store(
            SimpleTradeDefaults(
                accountId = p.accountId.value,
                transmitToExchange = p.transmitToExchange,
                quantity = p.quantity,
            ),
        )
        logger.info { "45DTE remote gestartet (Task $taskId)" }
        // Applied carries the ACTIVATING status set above, not the task's state.
        TransitionResult.Applied(mutableStatus.value)
    }

    override suspend fun deactivate(): TransitionResult = mutex.withLock {
        // With no tracked task, stopping has nothing to do and the status is left as it is.
        val taskId = runningTaskId ?: return TransitionResult.AlreadyInTargetState(mutableStatus.value)
        val state = TaskManager.getTaskState(taskId)
        // Idempotent: bereits beendet/verschwunden -> zuruecksetzen.
        if (state?.isTerminal != false) {
            runningTaskId = null
            stopRequested = false
            remoteParams = null
            since = null
            mutableStatus.update {
                it.copy(phase = StrategyPhase.INACTIVE, activeParams = null, since = null)
            }
            return TransitionResult.AlreadyInTargetState(mutableStatus.value)
        }
        // Stopp anfordern; bestehende Positionen bleiben unangetastet.
        stopRequested = true
        // Only DEACTIVATING is set here; the final INACTIVE or ERROR comes from
        // onRunningTaskChanged once the cancelled task drops out of the non-terminal list.
        mutableStatus.update {
            it.copy(phase = StrategyPhase.DEACTIVATING, message = stopRequestedText.de, messageText = stopRequestedText)
        }
        TaskManager.cancel(taskId)
        logger.info { "45DTE remote gestoppt (Task $taskId)" }
        TransitionResult.Applied(mutableStatus.value)
    }

    /**
     * Reagiert auf den Start/Stopp der 45DTE-Aufgabe: bindet bei Start die Statusprojektion an
     * und setzt bei Beenden den Status zurueck (Erfolg -> INACTIVE, Fehler -> ERROR).
     */
    private suspend fun onRunningTaskChanged(id: TaskId?) {
        // The old projection is cancelled and joined first, so it cannot overwrite the status
        // written below.
        stateCollector?.cancelAndJoin()
        stateCollector = null
        mutex.withLock {
            val previous = runningTaskId
            // Assigned first; the null branch puts the previous id back when nothing has ended.
            runningTaskId = id
            if (id == null) {
                // Nothing tracked, or the tracked task is still running: nothing has ended.
                if (previous == null || TaskManager.getTaskState(previous)?.isTerminal == false) {
                    runningTaskId = previous
                    return
                }
                // Beendet: Erfolg, Fehlschlag oder abgebrochen.
                val finalState = (previous?.let { TaskManager.getTask(it) } as? FourtyFiveDTETask)
                    ?.strategyState?.value
                // A requested stop is never reported as an error. With no stop and a failed step,
                // the phase becomes ERROR; with a stop and the same failure, it becomes INACTIVE.
                val errored = !stopRequested && finalState.endedInError()
                mutableStatus.update {
                    it.copy(
                        phase = if (errored) StrategyPhase.ERROR else StrategyPhase.INACTIVE,
                        activeParams = null,
                        since = null,
                        message = when {
                            // Message priority: the stop text, then the task's own final message
                            // if it is not blank, else the message already shown.
                            stopRequested -> stoppedText.de
                            errored -> finalState?.message?.render(Locale.GERMAN)?.takeIf { m -> m.isNotBlank() } ?: it.message
                            else -> it.message
                        },
                        messageText = when {
                            stopRequested -> stoppedText
                            errored -> finalState?.message?.remoteText()?.takeIf { t -> t.de.isNotBlank() } ?: it.messageText
                            else -> it.messageText
                        },
                    )
                }
                // These are reset after the status update because stopRequested is still read
                // inside it.
                stopRequested = false
                remoteParams = null
                since = null
                return
            }
        }
        // Runs outside the lock. If the id does not resolve to a FourtyFiveDTETask, no projection
        // is attached.
        val newTask = id?.let { TaskManager.getTask(it) } as? FourtyFiveDTETask ?: return
        // Every emitted checklist state replaces the whole status through project.
        stateCollector = launch {
            // A task without a strategyState emits nothing, so the status stays at what activate
            // set.
            newTask.strategyState?.collect { state ->
                mutableStatus.value = project(state)
            }
        }
    }

    /** True, wenn der Lauf fehlschlug (fehlgeschlagener Schritt oder Fehlerstatus). */
    private fun ChecklistStrategyState?.endedInError(): Boolean {
        if (this == null) return false
        if (status is StrategyStatus.Error) return true
        return steps.any { it.status is ChecklistStepStatus.Error }
    }

    /**
     * Bildet den Checklistenzustand der Strategie auf den mobilen Status ab, der die
     * Schritt-für-Schritt-Liste trägt.
     */
    internal fun project(state: ChecklistStrategyState): FourtyFiveDteStatus {
        val phase = when {
            // A pending stop outranks an error, so DEACTIVATING is shown until the task ends.
            stopRequested -> StrategyPhase.DEACTIVATING
            state.status is StrategyStatus.Error -> StrategyPhase.ERROR
            else -> StrategyPhase.ACTIVE
        }
        // activeParams and since come from the binding's own fields, not from the checklist state,
        // so they stay null for a task the binding did not start.
        return FourtyFiveDteStatus(
            phase = phase,
            activeParams = remoteParams,
            since = since,
            message = state.message?.render(Locale.GERMAN)?.takeIf { it.isNotBlank() },
            messageText = state.message?.remoteText()?.takeIf { it.de.isNotBlank() },
            steps = state.steps.map { step ->
                RemoteChecklistStep(
                    label = step.key.render(Locale.GERMAN),
                    state = when (step.status) {
                        is ChecklistStepStatus.Unchecked -> RemoteStepState.UNCHECKED
                        is ChecklistStepStatus.Success -> RemoteStepState.SUCCESS
                        is ChecklistStepStatus.Warning -> RemoteStepState.WARNING
                        is ChecklistStepStatus.Error -> RemoteStepState.ERROR
                    },
                    message = step.status.message?.render(Locale.GERMAN)?.takeIf { it.isNotBlank() },
                    labelText = step.key.remoteText(),
                    messageText = step.status.message?.remoteText()?.takeIf { t -> t.de.isNotBlank() },
                )
            },
            preconditionsIgnored = state.ignored,
        )
    }
}
