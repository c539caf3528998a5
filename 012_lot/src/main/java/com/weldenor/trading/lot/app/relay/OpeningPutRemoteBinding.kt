/*
 * Lets a remote controller preview, start, stop and watch the Opening Put 2.1 strategy that runs
 * as a task on the desktop. A coroutine started in init watches TaskManager.tasks for the first
 * non-terminal ZeroDTEOpeningPut21Task and hands its id to onRunningTaskChanged. That method
 * either attaches a collector that projects the task's checklist state into the status flow, or,
 * when the id becomes null, writes the final INACTIVE or ERROR status. activate and deactivate
 * submit or cancel the task under the same mutex that guards runningTaskId, remoteParams, since
 * and stopRequested, so remote commands and end handling never interleave their changes to that
 * shared state.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.view.strategy.remoteText
import com.weldenor.trading.lot.app.view.strategy.render
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.ZeroDTEOpeningPut21Strategy
import com.weldenor.trading.lot.business.strategy.ZeroDTEOpeningPut21Task
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskManager
import com.weldenor.trading.lot.relayclient.model.OpeningPutOptions
import com.weldenor.trading.lot.relayclient.model.OpeningPutParams
import com.weldenor.trading.lot.relayclient.model.OpeningPutPreview
import com.weldenor.trading.lot.relayclient.model.OpeningPutStatus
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
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Desktop-seitiger [RemoteStrategyBinding] für Opening Put 2.1.
 *
 * Beobachtet den in [TaskManager] laufenden [ZeroDTEOpeningPut21Task] und übersetzt
 * ihn in einen [OpeningPutStatus]; nimmt Start und Stopp entgegen.
 */
object OpeningPutRemoteBinding : RemoteStrategyBinding,
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO + catchWithLogging()) {

    /**
     * Fixes the parameter, option and status types of this binding; activate and describe cast to
     * OpeningPutParams and OpeningPutOptions to match it.
     */
    override val entry: StrategyEntry<OpeningPutParams, OpeningPutOptions, OpeningPutStatus> =
        LotStrategies.OPENING_PUT

    /**
     * The license state is obtained with this object as its coroutine scope, the same scope that
     * runs the task observer and state collectors.
     */
    override val licensed: StateFlow<Boolean> = LicenseManager.argon0DTEOpeningPutLicensedState(this)

    private val logger = KotlinLogging.logger {}

    /**
     * Starts INACTIVE. It is written by activate, deactivate, the end handling in
     * onRunningTaskChanged, and the state collector through project.
     */
    private val mutableStatus = MutableStateFlow(OpeningPutStatus(StrategyPhase.INACTIVE))
    /**
     * Exposed read-only, so clients can only change the status through activate and deactivate.
     */
    override val status: StateFlow<OpeningPutStatus> = mutableStatus

    /**
     * Held for the whole of activate and deactivate and for the end handling in
     * onRunningTaskChanged, but not by the state collector, which only reads the fields.
     */
    private val mutex = Mutex()

    /** Id des laufenden Opening-Put-Tasks (null = keiner). */
    private var runningTaskId: TaskId? = null

    /** Beobachter des Strategie-Zustands des laufenden Tasks. */
    private var stateCollector: Job? = null

    /** Parameter des gestarteten Laufs (für die Status-Projektion). */
    private var remoteParams: OpeningPutParams? = null

    /** Zeitpunkt des Starts. */
    private var since: Instant? = null

    /** Gesetzt, sobald ein Stopp angefordert wurde (bis der Task beendet ist). */
    private var stopRequested: Boolean = false

    /**
     * Both flags are read by value at call time: currentOptions reports them to the client and
     * activate enforces them. A start therefore checks the license as it is at that moment, not as
     * it was when the options were sent.
     */
    private val ignoreAllowed = LicenseManager.featureIgnorePreconditionState(this)
    private val timeBasedAllowed = LicenseManager.featureTimeBasedTradingState(this)

    // --- Feste Client-Texte (deutsch/englisch) ---
    private val noTwsPreviewText = RemoteText(
        "Der Desktop hat keine TWS-Verbindung — Vorschau nicht möglich.",
        "The desktop has no TWS connection — preview not possible.",
    )
    /**
     * Used when the chosen account has no desk, or its desk has no order connection.
     */
    private val noTwsStartText = RemoteText(
        "Der Desktop hat keine TWS-Verbindung — Start nicht möglich.",
        "The desktop has no TWS connection — start not possible.",
    )
    /**
     * Used when buildOrderPreview throws; a returned Outcome.Err carries its own text instead.
     */
    private val previewFailedText = RemoteText(
        "Vorschau fehlgeschlagen — Desktop prüfen.",
        "Preview failed — check the desktop.",
    )
    /**
     * Used when a start asks to ignore preconditions but that license flag is off.
     */
    private val ignoreNotLicensedText = RemoteText(
        "Vorbedingungen übergehen ist nicht lizenziert (FEATURE_IGNORE_PRECONDITION).",
        "Ignoring preconditions is not licensed (FEATURE_IGNORE_PRECONDITION).",
    )
    /**
     * Used when a start asks to wait for the window but time-based trading is not licensed.
     */
    private val timeBasedNotLicensedText = RemoteText(
        "Zeitgesteuerter Start ist nicht lizenziert (FEATURE_TIME_BASED_TRADING).",
        "Time-based start is not licensed (FEATURE_TIME_BASED_TRADING).",
    )
    /**
     * Used when an immediate start arrives without the contract symbol confirmed in a preview.
     */
    private val previewRequiredText = RemoteText(
        "Sofort-Start erfordert die bestätigte Kontrakt-Vorschau — bitte Controller-App aktualisieren.",
        "Immediate start requires the confirmed contract preview — please update the controller app.",
    )
    /**
     * Shown while ACTIVATING, until the observer picks up the submitted task and project replaces
     * the whole status.
     */
    private val startRequestedText = RemoteText(
        "Remote-Start angefordert …",
        "Remote start requested …",
    )
    /**
     * Shown during DEACTIVATING, between the cancel request and the observer seeing the task end.
     */
    private val stopRequestedText = RemoteText(
        "Remote-Stopp angefordert — offene Positionen bleiben bestehen.",
        "Remote stop requested — open positions remain untouched.",
    )
    /**
     * Replaces the message in end handling whenever stopRequested is still set, even if the task's
     * last state was an error.
     */
    private val stoppedText = RemoteText(
        "Gestoppt — offene Positionen wurden nicht verändert.",
        "Stopped — open positions were not changed.",
    )

    /**
     * collect handles one id at a time, so onRunningTaskChanged calls never overlap. The
     * repeated-null rule matters: for the sequence A, A, null, null the collector receives A,
     * null, null. The second null then finds no tracked id and returns without changing anything.
     */
    init {
        // Beobachtet den laufenden Opening-Put-Task im TaskManager.
        launch {
            // This selects the first non-terminal Opening Put task. distinctUntilChanged drops a
            // repeated id, but null is always passed on, so a task that ended before it was seen
            // still gets its end handling.
            TaskManager.tasks
                .map { tasks ->
                    tasks.filter { !it.state.isTerminal }.mapNotNull { TaskManager.getTask(it.id) }
                        .filterIsInstance<ZeroDTEOpeningPut21Task>()
                        .firstOrNull()
                        ?.id
                }
                .distinctUntilChanged { old, new -> old == new && new != null }
                .collect { id -> onRunningTaskChanged(id) }
        }
    }

    /** Lizenz für die gespeicherte Übertragungs-Einstellung; ohne sie liefert [describe] die Vorbelegung ohne Übertragung. */
    private val storeTransmitAllowed = LicenseManager.featureStoreTransmitState(this)

    /**
     * Stored defaults may be absent, and then params is null. If they exist but the store-transmit
     * license is off, transmitToExchange is forced to false in the copy sent out; the stored value
     * itself is not changed.
     */
    override suspend fun describe(): StrategyDescription<*, *> {
        val params = OpeningPutDefaultsStore.load()?.let {
            if (storeTransmitAllowed.value) it else it.copy(transmitToExchange = false)
        }
        // The cast holds because currentOptions always builds OpeningPutOptions.
        val options = currentOptions() as OpeningPutOptions
        return StrategyDescription(params, emptyList(), options)
    }

    /**
     * A fresh snapshot on each call: the account refs, the current time, and the two license flags
     * as they are right now.
     */
    override suspend fun currentOptions(): StrategyOptions = OpeningPutOptions(
        accountRefs(),
        Clock.System.now(),
        ignoreAllowed.value,
        timeBasedAllowed.value,
    )

    override suspend fun preview(params: StrategyParams): JsonObject {
        // A market that is missing or not healthy ends the preview early with only the
        // no-connection message and a timestamp, without building any orders.
        val market = ConnectionManager.activeMarket.value.value?.takeIf { it.healthy }
            ?: return lotJson.encodeToJsonElement(
                OpeningPutPreview.serializer(),
                OpeningPutPreview(
                    message = noTwsPreviewText.de,
                    messageText = noTwsPreviewText,
                    asOf = Clock.System.now(),
                ),
            ).jsonObject

        // An exception is logged and turned into null, so the client gets the generic failure text
        // instead of an error.
        val built = try {
            ZeroDTEOpeningPut21Strategy().buildOrderPreview(market)
        } catch (e: Exception) {
            logger.warn(e) { "Opening Put 2.1 Remote-Vorschau fehlgeschlagen" }
            null
        }
        // Three outcomes: a thrown build (null) gives the fixed failure text, Ok gives contract
        // symbol and orders, and Err gives the error rendered in German plus its bilingual remote
        // text.
        val preview = when (built) {
            null -> OpeningPutPreview(
                message = previewFailedText.de,
                messageText = previewFailedText,
                asOf = Clock.System.now(),
            )

            is Outcome.Ok -> OpeningPutPreview(
                contract = built.value.symbol,
                orders = built.value.orders,
                asOf = Clock.System.now(),
            )

            is Outcome.Err -> OpeningPutPreview(
                message = built.error.render(Locale.GERMAN),
                messageText = built.error.remoteText(),
                asOf = Clock.System.now(),
            )
        }
        // Encoded with lotJson so the client decodes the same OpeningPutPreview shape.
        return lotJson.encodeToJsonElement(OpeningPutPreview.serializer(), preview).jsonObject
    }

    /**
     * The whole start runs under the mutex, so a concurrent stop or end handling waits until
     * runningTaskId is set. Params of any other type make the cast throw.
     */
    override suspend fun activate(params: StrategyParams): TransitionResult = mutex.withLock {
        params as OpeningPutParams
        // The quantity limit comes from the license and is checked first; a violation rejects the
        // start before any state is touched.
        ZeroDTEOpeningPut21Strategy.quantityLimitViolation(
            params.quantity,
            LicenseManager.argonOpeningPutMaxQuantity,
        )?.let { violation ->
            return TransitionResult.Rejected(violation.render(Locale.GERMAN), violation.remoteText())
        }

        // A tracked task that is still non-terminal means a strategy is already running, so the
        // current status is returned unchanged and no second task is submitted.
        runningTaskId?.let { existing ->
            val state = TaskManager.getTaskState(existing)
            if (state != null && !state.isTerminal) {
                return TransitionResult.AlreadyInTargetState(mutableStatus.value)
            }
        }
        // A task that is gone or terminal is forgotten here, so it cannot block this start.
        runningTaskId = null

        val account = AccountKey(params.accountId.value)
        // Rejects when this account has no desk entry or no order connection.
        val desk = ConnectionManager.desks.value[account]
        if (desk?.orders == null) {
            return rejected(noTwsStartText)
        }
        if (params.ignorePreconditions && !ignoreAllowed.value) {
            return rejected(ignoreNotLicensedText)
        }
        if (params.waitForWindow && !timeBasedAllowed.value) {
            return rejected(timeBasedNotLicensedText)
        }
        // Sofort-Start nur mit dem in der Vorschau bestätigten Kontrakt.
        val expectedContract = if (params.waitForWindow) {
            // A start that waits for the window gets no fixed contract; the task is submitted with
            // expectedContract null.
            null
        } else {
            // An immediate start must carry the symbol the client confirmed in the preview. A
            // symbol that Option.fromSymbol rejects is echoed back in the rejection text.
            val confirmedSymbol = params.expectedContract
                ?: return rejected(previewRequiredText)
            try {
                Option.fromSymbol(confirmedSymbol)
            } catch (e: IllegalArgumentException) {
                logger.warn(e) { "Remote Opening Put: ungültiger bestätigter Kontrakt" }
                return rejected(
                    RemoteText(
                        "Ungültiger bestätigter Kontrakt: $confirmedSymbol",
                        "Invalid confirmed contract: $confirmedSymbol",
                    ),
                )
            }
        }

        // Cleared before submitting so project and end handling do not treat the new run as
        // stopped; remoteParams and since feed every later status.
        stopRequested = false
        remoteParams = params
        since = Clock.System.now()
        // The ACTIVATING status is set before submit. Because the observer needs this mutex for
        // its own handling, the task is only picked up after this method returns.
        mutableStatus.update {
            OpeningPutStatus(
                phase = StrategyPhase.ACTIVATING,
                activeParams = params,
                since = since,
                message = startRequestedText.de,
                messageText = startRequestedText,
                preconditionsIgnored = params.ignorePreconditions,
            )
        }

        // The task receives the live desks flow, not a snapshot of one desk.
        val taskId = TaskManager.submit(
            ZeroDTEOpeningPut21Task(
                size = params.quantity,
                account = account.value,
                desks = ConnectionManager.desks,
                transmit = params.transmitToExchange,
                ignorePreconditions = params.ignorePreconditions,
                wait = params.waitForWindow,
                expectedContract = expectedContract,
            )
        )
        // Recorded right after submit; the observer later sets the same id again under the mutex
        // when it sees the task.
        runningTaskId = taskId
        // Als Vorbelegung ohne bestätigten Kontrakt speichern.
        OpeningPutDefaultsStore.store(params.copy(expectedContract = null))
        logger.info { "Opening Put 2.1 remote gestartet (Task $taskId)" }
        // Returns the ACTIVATING status set above, not a state taken from the task.
        TransitionResult.Applied(mutableStatus.value)
    }

    override suspend fun deactivate(): TransitionResult = mutex.withLock {
        // With no tracked task there is nothing to stop, so the current status is returned as
        // already inactive.
        val taskId = runningTaskId
            ?: return TransitionResult.AlreadyInTargetState(mutableStatus.value)
        val state = TaskManager.getTaskState(taskId)
        // The task is unknown or already finished, so the fields are reset and the status goes
        // INACTIVE directly. The previous message is kept because only phase, params and since are
        // copied.
        if (state == null || state.isTerminal) {
            runningTaskId = null
            stopRequested = false
            remoteParams = null
            since = null
            mutableStatus.update { it.copy(phase = StrategyPhase.INACTIVE, activeParams = null, since = null) }
            return TransitionResult.AlreadyInTargetState(mutableStatus.value)
        }

        // This flag makes project report DEACTIVATING and makes end handling use stoppedText and
        // never ERROR.
        stopRequested = true
        mutableStatus.update {
            it.copy(
                phase = StrategyPhase.DEACTIVATING,
                message = stopRequestedText.de,
                messageText = stopRequestedText,
            )
        }
        // Only requests cancellation. The final status is written later, when the observer sees
        // the id turn null.
        TaskManager.cancel(taskId)
        logger.info { "Opening Put 2.1 remote gestoppt (Task $taskId)" }
        TransitionResult.Applied(mutableStatus.value)
    }

    /** Ablehnung mit festem Client-Text. */
    private fun rejected(text: RemoteText) = TransitionResult.Rejected(text.de, text)

    // --- Task-Beobachtung ---

    /**
     * Reagiert auf den Wechsel des laufenden Tasks: hängt den Strategie-Zustand an
     * oder setzt den Status beim Ende zurück. Wird aus dem seriellen Task-Beobachter
     * aufgerufen (nicht aus [activate]/[deactivate], wo der Mutex gehalten wird).
     */
    private suspend fun onRunningTaskChanged(id: TaskId?) {
        // The old collector is cancelled and joined before anything else, so a late state from the
        // previous task cannot overwrite the status written below.
        stateCollector?.cancelAndJoin()
        stateCollector = null

        // Ende-Auswertung und Änderung der laufenden Id unter dem Mutex —
        // serialisiert mit Start/Stopp.
        mutex.withLock {
            val previousId = runningTaskId
            // The new id is written first and restored below if nothing has actually ended.
            runningTaskId = id
            if (id == null) {
                // Nothing tracked, or the tracked task is still running: nothing has ended.
                if (previousId == null || TaskManager.getTaskState(previousId)?.isTerminal == false) {
                    runningTaskId = previousId
                    return
                }
                // The final state is read from the task instance if TaskManager still returns it,
                // otherwise it is null and the run counts as not errored.
                val finalState = previousId
                    ?.let { TaskManager.getTask(it) as? ZeroDTEOpeningPut21Task }
                    ?.strategyState
                    ?.value
                // A requested stop always wins. For example, a stop during which a step failed
                // ends INACTIVE with stoppedText, not ERROR.
                val errored = !stopRequested && finalState.endedInError()

                // Ruhezustand nach Stopp oder normalem Ende, Fehlerzustand nach Fehler.
                mutableStatus.update { current ->
                    val phase = if (errored) StrategyPhase.ERROR else StrategyPhase.INACTIVE
                    // Message precedence is stop text, then the task's nonblank final message when
                    // errored, then the current message left as is.
                    current.copy(
                        phase = phase,
                        activeParams = null,
                        since = null,
                        message = when {
                            stopRequested -> stoppedText.de
                            errored -> finalState?.message?.render(Locale.GERMAN)?.takeIf { it.isNotBlank() }
                                ?: current.message
                            else -> current.message
                        },
                        messageText = when {
                            stopRequested -> stoppedText
                            errored -> finalState?.message?.remoteText()?.takeIf { it.de.isNotBlank() }
                                ?: current.messageText
                            else -> current.messageText
                        },
                    )
                }
                // Reset only after the status is written, because the update above reads
                // stopRequested.
                stopRequested = false
                remoteParams = null
                since = null
                return
            }
        }

        // Runs outside the mutex. A null id or a task of another type leaves no collector
        // attached.
        val task = TaskManager.getTask(id ?: return) as? ZeroDTEOpeningPut21Task ?: return
        // Launched in this object's scope. Each emission replaces the whole status, including the
        // ACTIVATING text set by activate.
        stateCollector = launch {
            task.strategyState.collect { state ->
                mutableStatus.value = project(state)
            }
        }
    }

    /**
     * Fehler = der Task endete fehlerhaft (Checklisten-Step-Fehler oder
     * [StrategyStatus.Error]).
     */
    private fun ChecklistStrategyState?.endedInError(): Boolean =
        this != null && (status is StrategyStatus.Error ||
                steps.any { it.status is ChecklistStepStatus.Error })

    /** Projiziert den Strategie-Zustand des laufenden Tasks auf einen [OpeningPutStatus]. */
    internal fun project(state: ChecklistStrategyState): OpeningPutStatus = OpeningPutStatus(
        phase = when {
            // A pending stop outranks an error state, so a task that fails while being stopped
            // shows DEACTIVATING until it ends.
            stopRequested -> StrategyPhase.DEACTIVATING
            // Only the overall status decides ERROR here; failed steps show up per step, unlike
            // endedInError, which also counts step errors.
            state.status is StrategyStatus.Error -> StrategyPhase.ERROR
            else -> StrategyPhase.ACTIVE
        },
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
                messageText = step.status.message?.remoteText()?.takeIf { it.de.isNotBlank() },
            )
        },
        preconditionsIgnored = state.ignored,
    )
}
