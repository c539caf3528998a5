/*
 * Lets a remote controller run one options strategy through the relay. It can describe the saved
 * defaults and options, build an order preview, start and stop a task, and watch a status flow.
 * `activate` checks the request under the mutex and submits a `ZeroDTEOpeningPutIWMTask` to
 * `TaskManager`. The collector started in `init` watches the task list; on each change
 * `onRunningTaskChanged` either closes out the finished run or launches a collector that turns the
 * task's checklist state into `statusFlow` through `project`. `runningTaskId`, `remoteParams`,
 * `since` and `stopRequested` are shared by these paths. `deactivate` sets `stopRequested` before
 * cancelling, so the close-out reports a stop instead of an error.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.view.strategy.remoteText
import com.weldenor.trading.lot.app.view.strategy.render
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.ZeroDTEOpeningPutIWMStrategy
import com.weldenor.trading.lot.business.strategy.ZeroDTEOpeningPutIWMTask
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskManager
import com.weldenor.trading.lot.relayclient.model.OpeningPutIWMOptions
import com.weldenor.trading.lot.relayclient.model.OpeningPutIWMParams
import com.weldenor.trading.lot.relayclient.model.OpeningPutIWMPreview
import com.weldenor.trading.lot.relayclient.model.OpeningPutIWMStatus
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import mu.KotlinLogging
import java.util.Locale
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Remote-Pilot der Opening-Put-IWM-Strategie: Vorschau, Start und Stopp über den Relay,
 * der Status wird aus dem laufenden Task abgeleitet.
 */
object OpeningPutIWMRemoteBinding : RemoteStrategyBinding, CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO + catchWithLogging()) {

    /**
     * Registry entry that ties this binding to its params, options and status types.
     */
    override val entry: StrategyEntry<OpeningPutIWMParams, OpeningPutIWMOptions, OpeningPutIWMStatus> =
        LotStrategies.OPENING_PUT_IWM

    /**
     * Licence state for the strategy itself, held in this object's scope.
     */
    override val licensed: StateFlow<Boolean> =
        LicenseManager.argon0DTEOpeningPutIWMLicensedState(this)

    private val logger = KotlinLogging.logger {}

    /**
     * Starts as INACTIVE with no params, so a controller that asks before any run sees an idle
     * strategy.
     */
    private val statusFlow = MutableStateFlow(OpeningPutIWMStatus(phase = StrategyPhase.INACTIVE))
    /**
     * Exposes the same flow read-only; every status change goes through `statusFlow`.
     */
    override val status: StateFlow<OpeningPutIWMStatus> get() = statusFlow

    /** Serialisiert Start, Stopp und Task-Wechsel. */
    private val mutex = Mutex()

    /** Id des laufenden Remote-Tasks; `null` = kein Lauf. */
    private var runningTaskId: TaskId? = null

    /** Beobachter des laufenden Tasks. */
    private var stateCollector: Job? = null

    /** Remote gestartete Parameter des laufenden Laufs. */
    private var remoteParams: OpeningPutIWMParams? = null

    /** Startzeitpunkt des laufenden Laufs. */
    private var since: Instant? = null

    /** Gesetzt, wenn der Pilot den Stopp des laufenden Laufs veranlasst hat. */
    private var stopRequested = false

    /** Lizenz für die Option „Vorbedingungen ignorieren". */
    private val ignoreAllowed: StateFlow<Boolean> =
        LicenseManager.featureIgnorePreconditionState(this)

    /** Lizenz für den zeitgesteuerten Start. */
    private val timeBasedAllowed: StateFlow<Boolean> =
        LicenseManager.featureTimeBasedTradingState(this)

    /**
     * This runs while the object is being initialised, so the collector starts on first access to
     * the object, not on first use of the strategy.
     */
    init {
        // Beobachtet, welcher Opening-Put-IWM-Task gerade läuft.
        launch {
            // Each task list is reduced to the id of the first entry that `getTask` resolves to
            // this strategy's task type, or null. Because of `distinctUntilChanged`,
            // `onRunningTaskChanged` runs only when that id changes: for example null→T1 starts
            // watching T1, and T1→null closes out the run. A second task of the same type is not
            // watched while the first is listed.
            TaskManager.tasks
                .map { tasks -> tasks.mapNotNull { TaskManager.getTask(it.id) }.firstOrNull { it is ZeroDTEOpeningPutIWMTask }?.id }
                .distinctUntilChanged()
                .collect { onRunningTaskChanged(it) }
        }
    }

    /** Lizenz für das Übernehmen von „An Börse senden" aus den gespeicherten Vorgaben. */
    private val storeTransmitAllowed: StateFlow<Boolean> =
        LicenseManager.featureStoreTransmitState(this)

    /**
     * Uses the German text as the plain reason and also sends the full bilingual text.
     */
    private fun rejected(text: RemoteText): TransitionResult.Rejected =
        TransitionResult.Rejected(text.de, text)

    /**
     * Returns the stored defaults (or null if none), no current params list, and the current
     * options.
     */
    override suspend fun describe(): StrategyDescription<*, *> {
        val stored = OpeningPutIWMDefaultsStore.load()
        // With the store-transmit licence the stored params pass unchanged. Without it, the elvis
        // branch returns a copy with `transmitToExchange = false`, so an unlicensed controller
        // never gets transmit pre-selected.
        val persisted = stored?.takeIf { storeTransmitAllowed.value }
            ?: stored?.copy(transmitToExchange = false)
        // The cast holds because `currentOptions` always builds `OpeningPutIWMOptions`.
        return StrategyDescription(persisted, emptyList(), currentOptions() as OpeningPutIWMOptions)
    }

    /**
     * Reads each licence flag at call time, so a licence change shows up on the next call, stamped
     * with `asOf`.
     */
    override suspend fun currentOptions(): StrategyOptions =
        OpeningPutIWMOptions(
            accounts = accountRefs(),
            asOf = Clock.System.now(),
            ignorePreconditionsAllowed = ignoreAllowed.value,
            waitForWindowAllowed = timeBasedAllowed.value
        )

    /**
     * Always returns an encoded `OpeningPutIWMPreview`. A missing connection, a thrown exception
     * or a domain error each become a message in the DTO, not an error to the caller.
     */
    override suspend fun preview(params: StrategyParams): JsonObject {
        // Die Order-Vorschau braucht eine gesunde TWS-Verbindung — ohne sie gibt es keine Vorschau.
        val connected = ConnectionManager.activeMarket.value.value?.takeIf { it.healthy }
            ?: return lotJson.encodeToJsonElement(
                OpeningPutIWMPreview.serializer(),
                OpeningPutIWMPreview(message = noTwsPreviewText.de, messageText = noTwsPreviewText, asOf = Clock.System.now())
            ).jsonObject

        val preview = try {
            // A new strategy instance is built for each preview, so nothing carries over between
            // previews.
            ZeroDTEOpeningPutIWMStrategy().buildOrderPreview(connected)
        } catch (e: Exception) {
            logger.warn(e) { "Opening Put IWM Remote-Vorschau fehlgeschlagen" }
            // Null selects the generic `previewFailedText` branch below; the exception is only
            // logged.
            null
        }

        // Three outcomes: null is an unexpected failure, `Ok` carries contracts and orders, and
        // `Err` carries a domain error rendered in German plus as `RemoteText`.
        val dto = when (preview) {
            null -> OpeningPutIWMPreview(
                message = previewFailedText.de,
                messageText = previewFailedText,
                asOf = Clock.System.now()
            )
            is Outcome.Ok -> {
                val orderPreview = preview.value
                // A success fills `contracts` with option symbols and `orders` but no message. The
                // controller can send these symbols back as `expectedContracts` on an immediate
                // start.
                OpeningPutIWMPreview(
                    contracts = orderPreview.contracts.map { it.symbol },
                    orders = orderPreview.orders,
                    asOf = Clock.System.now()
                )
            }
            is Outcome.Err -> OpeningPutIWMPreview(
                message = preview.error.render(Locale.GERMAN),
                messageText = preview.error.remoteText(),
                asOf = Clock.System.now()
            )
        }
        return lotJson.encodeToJsonElement(OpeningPutIWMPreview.serializer(), dto).jsonObject
    }

    /**
     * Checks run in this order: quantity limit, a run already active, desk connection, licences,
     * confirmed contracts. The first failure returns `Rejected`, and no state has changed by then.
     * Only after every check passes are the run fields set and the task submitted.
     */
    override suspend fun activate(params: StrategyParams): TransitionResult =
        mutex.withLock {
            // `as` throws `ClassCastException` if the relay passes params of another strategy.
            val requested = params as OpeningPutIWMParams
            // Die lizenzierte Höchstmenge gilt auch für den Pilot.
            ZeroDTEOpeningPutIWMStrategy.quantityLimitViolation(
                requested.quantity, LicenseManager.argonOpeningPutIWMMaxQuantity
            )?.let { violation -> return@withLock TransitionResult.Rejected(
                reason = violation.render(Locale.GERMAN),
                reasonText = violation.remoteText()
            ) }
            // If the last known task is still non-terminal, the call succeeds without change and
            // returns the current status. An unknown or terminal task falls through, and its id is
            // dropped.
            runningTaskId?.let { taskId ->
                val state = TaskManager.getTaskState(taskId)
                if (state != null && !state.isTerminal) {
                    return@withLock TransitionResult.AlreadyInTargetState(statusFlow.value)
                }
            }
            runningTaskId = null

            val account = AccountKey(requested.accountId.value)
            // The desk is looked up by account key. A missing desk and a desk whose `orders` is
            // null both count as having no TWS connection.
            val desk = ConnectionManager.desks.value[account]
            if (desk?.orders == null) {
                return@withLock rejected(noTwsStartText)
            }
            // Each option the controller asks for is checked against its licence flag read now; if
            // the option is off, no licence is needed.
            if (requested.ignorePreconditions && !ignoreAllowed.value) {
                return@withLock rejected(ignoreNotLicensedText)
            }
            if (requested.waitForWindow && !timeBasedAllowed.value) {
                return@withLock rejected(timeBasedNotLicensedText)
            }
            // Ein Sofort-Start verwendet die vom Controller bestätigten Kontrakte; fehlen sie
            // (Controller zu alt), wird abgelehnt. Ein zeitgesteuerter Start übergibt keine Kontrakte.
            val confirmedContracts = if (requested.waitForWindow) {
                // A timed start passes no contracts, and the task picks them itself when the
                // window opens.
                null
            } else {
                // A null or empty list both reject, because an immediate start needs contracts the
                // controller has confirmed.
                val symbols = requested.expectedContracts?.takeIf { it.isNotEmpty() }
                    ?: return@withLock rejected(previewRequiredText)
                try {
                    // One symbol that `fromSymbol` cannot parse rejects the whole start; the
                    // message lists every symbol joined by " / ".
                    symbols.map { Option.fromSymbol(it) }
                } catch (e: IllegalArgumentException) {
                    logger.warn(e) { "Remote Opening Put IWM: ungültige bestätigte Kontrakte" }
                    return@withLock rejected(
                        RemoteText(
                            de = "Ungültige bestätigte Kontrakte: ${symbols.joinToString(" / ")}",
                            en = "Invalid confirmed contracts: ${symbols.joinToString(" / ")}"
                        )
                    )
                }
            }

            // The run fields are reset before the new status is published. A leftover
            // `stopRequested = true` would make `project` report DEACTIVATING for the new run.
            stopRequested = false
            remoteParams = requested
            since = Clock.System.now()
            // ACTIVATING is published before submit, so the controller sees it even before the
            // task observer picks up the new task.
            statusFlow.update {
                OpeningPutIWMStatus(
                    phase = StrategyPhase.ACTIVATING,
                    activeParams = params,
                    since = since,
                    message = startRequestedText.de,
                    messageText = startRequestedText,
                    preconditionsIgnored = requested.ignorePreconditions
                )
            }

            // The task gets the whole desks flow, not the desk checked above, and reads
            // connections by itself.
            val taskId = TaskManager.submit(
                ZeroDTEOpeningPutIWMTask(
                    size = requested.quantity,
                    account = account.value,
                    desks = ConnectionManager.desks,
                    transmit = requested.transmitToExchange,
                    ignorePreconditions = requested.ignorePreconditions,
                    wait = requested.waitForWindow,
                    expectedContracts = confirmedContracts
                )
            )
            // Set here under the mutex as well, so a `deactivate` that comes before the observer
            // reacts can still find the task.
            runningTaskId = taskId
            // Die gestarteten Parameter werden ohne die bestätigten Kontrakte als Vorgabe gespeichert.
            OpeningPutIWMDefaultsStore.store(
                requested.copy(expectedContracts = null)
            )
            logger.info { "Opening Put IWM remote gestartet (Task $taskId)" }
            // Returns the ACTIVATING status published above.
            TransitionResult.Applied(statusFlow.value)
        }

    override suspend fun deactivate(): TransitionResult =
        mutex.withLock {
            // With no known task, stopping is a success that returns the current status.
            val taskId = runningTaskId
                ?: return@withLock TransitionResult.AlreadyInTargetState(statusFlow.value)
            val task = TaskManager.getTaskState(taskId)
            // The task is gone or already done: local run state is cleared and INACTIVE is
            // published, but the last message is kept.
            if (task == null || task.isTerminal) {
                runningTaskId = null
                stopRequested = false
                remoteParams = null
                since = null
                statusFlow.update { it.copy(phase = StrategyPhase.INACTIVE, activeParams = null, since = null) }
                return@withLock TransitionResult.AlreadyInTargetState(statusFlow.value)
            }
            // Vor dem Abbruch setzen: der Beobachter wertet das Ende dann als beabsichtigten
            // Stopp, nicht als Fehler.
            stopRequested = true
            // DEACTIVATING stays until the observer sees the task id change, and then the
            // close-out sets the final phase.
            statusFlow.update {
                it.copy(
                    phase = StrategyPhase.DEACTIVATING,
                    message = stopRequestedText.de,
                    messageText = stopRequestedText
                )
            }
            // Only the task is cancelled, and the stop text says open positions remain.
            TaskManager.cancel(taskId)
            logger.info { "Opening Put IWM remote gestoppt (Task $taskId)" }
            TransitionResult.Applied(statusFlow.value)
        }

    /**
     * Reagiert auf einen Wechsel des laufenden Tasks: schließt den Status eines beendeten Laufs
     * ab oder beobachtet den neuen Task.
     */
    private suspend fun onRunningTaskChanged(id: TaskId?) {
        // The old collector is cancelled and joined before the mutex is taken, so it cannot write
        // `statusFlow` after the close-out below.
        stateCollector?.cancelAndJoin(); stateCollector = null
        mutex.withLock {
            val previousId = runningTaskId
            // A switch straight from T1 to T2 only swaps the id; T1 gets no close-out.
            runningTaskId = id
            if (id == null) {
                // Final state of the finished task; it is null if `getTask` no longer finds it,
                // and then `endedInError` gives false, so the phase becomes INACTIVE.
                val finalState = previousId
                    ?.let { TaskManager.getTask(it) as? ZeroDTEOpeningPutIWMTask }
                    ?.strategyState?.value
                // Ein beabsichtigter Stopp ist kein Fehler; nur ein Fehlerstatus oder ein
                // fehlgeschlagener Schritt meldet ERROR.
                val endedWithError = !stopRequested && finalState.endedInError()
                statusFlow.update {
                    it.copy(
                        phase = when {
                            // Example: a step ended in Error and no stop was requested, so the
                            // phase is ERROR. The same steps after a remote stop give INACTIVE.
                            endedWithError -> StrategyPhase.ERROR
                            else -> StrategyPhase.INACTIVE
                        },
                        activeParams = null,
                        since = null,
                        message = when {
                            // A requested stop always shows `stoppedText`, whatever state the task
                            // ended in.
                            stopRequested -> stoppedText.de
                            // The task's final message replaces the old one only if it renders
                            // non-blank; otherwise the previous message stays.
                            endedWithError -> finalState?.message?.let { m -> m.render(Locale.GERMAN) }
                                ?.takeIf { s -> s.isNotBlank() } ?: it.message
                            else -> it.message
                        },
                        messageText = when {
                            stopRequested -> stoppedText
                            endedWithError -> finalState?.message?.let { m -> m.remoteText() }
                                ?.takeIf { remote -> remote.de.isNotBlank() } ?: it.messageText
                            else -> it.messageText
                        }
                    )
                }
                // Cleared only after the update, because the `when` branches above read
                // `stopRequested`.
                stopRequested = false; remoteParams = null; since = null
                return
            }
        }
        // `do … while (false)` runs once, and `break` serves as an early exit when there is no id
        // or the task is not this strategy's type.
        do {
            val task = TaskManager.getTask(id ?: break) as? ZeroDTEOpeningPutIWMTask ?: break
            // Each state emission replaces the whole status. If `strategyState` is null, the
            // collector ends at once and the status stays as it was.
            stateCollector = launch {
                task.strategyState?.collect { state -> statusFlow.value = project(state) }
            }
        } while (false)
    }

    /** Ein Lauf endete mit Fehler, wenn der Status oder ein Schritt einen Fehler meldet. */
    private fun ChecklistStrategyState?.endedInError(): Boolean {
        if (this == null) return false
        // Counts an error in the overall status or in any single step. `project` looks only at the
        // overall status, so a step error can show ACTIVE while running and still end as ERROR.
        return status is StrategyStatus.Error || steps.any { it.status is ChecklistStepStatus.Error }
    }

    /** Leitet den Pilot-Status aus dem Task-Ist ab. */
    private fun project(state: ChecklistStrategyState): OpeningPutIWMStatus {
        val phase = when {
            // A requested stop takes precedence over an error, so the status stays DEACTIVATING
            // until the close-out.
            stopRequested -> StrategyPhase.DEACTIVATING
            state.status is StrategyStatus.Error -> StrategyPhase.ERROR
            else -> StrategyPhase.ACTIVE
        }
        // `activeParams` and `since` come from the fields set in `activate`; they are null for a
        // task this binding did not start.
        return OpeningPutIWMStatus(
            phase = phase,
            activeParams = remoteParams,
            since = since,
            message = state.message?.let { m -> m.render(Locale.GERMAN) }?.takeIf { s -> s.isNotBlank() },
            messageText = state.message?.let { m -> m.remoteText() }?.takeIf { remote -> remote.de.isNotBlank() },
            steps = state.steps.map { step ->
                val stepMessage = step.status.message
                // Each checklist step keeps its key as a German label and as `RemoteText`; a blank
                // step message is sent as null.
                RemoteChecklistStep(
                    label = step.key.render(Locale.GERMAN),
                    state = when (step.status) {
                        is ChecklistStepStatus.Unchecked -> RemoteStepState.UNCHECKED
                        is ChecklistStepStatus.Success -> RemoteStepState.SUCCESS
                        is ChecklistStepStatus.Warning -> RemoteStepState.WARNING
                        is ChecklistStepStatus.Error -> RemoteStepState.ERROR
                    },
                    message = stepMessage?.let { m -> m.render(Locale.GERMAN) }?.takeIf { s -> s.isNotBlank() },
                    labelText = step.key.remoteText(),
                    messageText = stepMessage?.let { m -> m.remoteText() }?.takeIf { remote -> remote.de.isNotBlank() }
                )
            },
            preconditionsIgnored = state.ignored
        )
    }

    /**
     * Bilingual texts sent to the controller; the German form also serves as the plain reason or
     * message.
     */
    private val noTwsPreviewText = RemoteText(
        de = "Der Desktop hat keine TWS-Verbindung — Vorschau nicht möglich.",
        en = "The desktop has no TWS connection — preview not possible."
    )
    private val noTwsStartText = RemoteText(
        de = "Der Desktop hat keine TWS-Verbindung — Start nicht möglich.",
        en = "The desktop has no TWS connection — start not possible."
    )
    private val previewFailedText = RemoteText(
        de = "Vorschau fehlgeschlagen — Desktop prüfen.",
        en = "Preview failed — check the desktop."
    )
    private val ignoreNotLicensedText = RemoteText(
        de = "Vorbedingungen übergehen ist nicht lizenziert (FEATURE_IGNORE_PRECONDITION).",
        en = "Ignoring preconditions is not licensed (FEATURE_IGNORE_PRECONDITION)."
    )
    private val timeBasedNotLicensedText = RemoteText(
        de = "Zeitgesteuerter Start ist nicht lizenziert (FEATURE_TIME_BASED_TRADING).",
        en = "Time-based start is not licensed (FEATURE_TIME_BASED_TRADING)."
    )
    /**
     * Used when an immediate start comes without confirmed contracts.
     */
    private val previewRequiredText = RemoteText(
        de = "Sofort-Start erfordert die bestätigte Kontrakt-Vorschau — bitte Controller-App aktualisieren.",
        en = "Immediate start requires the confirmed contract preview — please update the controller app."
    )
    private val startRequestedText = RemoteText(de = "Remote-Start angefordert …", en = "Remote start requested …")
    /**
     * Shown while DEACTIVATING, before the task has left the task list.
     */
    private val stopRequestedText = RemoteText(
        de = "Remote-Stopp angefordert — offene Positionen bleiben bestehen.",
        en = "Remote stop requested — open positions remain untouched."
    )
    /**
     * Set by the close-out in `onRunningTaskChanged` whenever the run ended after a remote stop.
     */
    private val stoppedText = RemoteText(
        de = "Gestoppt — offene Positionen wurden nicht verändert.",
        en = "Stopped — open positions were not changed."
    )
}
