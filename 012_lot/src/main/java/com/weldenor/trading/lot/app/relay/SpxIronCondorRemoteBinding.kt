/*
 * Connects the SPX iron condor strategy to the remote control channel: it answers description,
 * option and preview requests, starts a SpxIronCondorTask through TaskManager on activate, cancels
 * it on deactivate, and publishes a status StateFlow. A collector started in init watches
 * TaskManager.tasks and calls onRunningTaskChanged whenever the running iron condor task changes.
 * That method swaps in a per-task collector that turns each checklist state into a remote status
 * via project. The fields runningTaskId, remoteParams, since and stopRequested are shared by
 * activate, deactivate and that task tracking, and those three methods change them only while
 * holding the Mutex.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.view.strategy.remoteText
import com.weldenor.trading.lot.app.view.strategy.render
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.SpxIronCondorSettings
import com.weldenor.trading.lot.business.strategy.SpxIronCondorStrategy
import com.weldenor.trading.lot.business.strategy.SpxIronCondorTask
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskManager
import com.weldenor.trading.lot.relayclient.model.AccountId
import com.weldenor.trading.lot.relayclient.model.RemoteChecklistStep
import com.weldenor.trading.lot.relayclient.model.RemoteStepState
import com.weldenor.trading.lot.relayclient.model.RemoteText
import com.weldenor.trading.lot.relayclient.model.SpxIronCondorOptions
import com.weldenor.trading.lot.relayclient.model.SpxIronCondorParams
import com.weldenor.trading.lot.relayclient.model.SpxIronCondorPreview
import com.weldenor.trading.lot.relayclient.model.SpxIronCondorStatus
import com.weldenor.trading.lot.relayclient.model.StrategyDescription
import com.weldenor.trading.lot.relayclient.model.StrategyOptions
import com.weldenor.trading.lot.relayclient.model.StrategyParams
import com.weldenor.trading.lot.relayclient.model.StrategyPhase
import com.weldenor.trading.lot.relayclient.model.TransitionResult
import com.weldenor.trading.lot.relayclient.model.lotJson
import com.weldenor.trading.lot.relayclient.registry.LotStrategies
import com.weldenor.trading.lot.relayclient.registry.StrategyEntry

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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

/**
 * Bindet die SPX-Iron-Condor-Strategie an den Remote-Steuerungskanal.
 */
object SpxIronCondorRemoteBinding : RemoteStrategyBinding, CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO + catchWithLogging()) {

    /**
     * Registry entry that links this binding to the params, options and status types of the SPX
     * iron condor strategy.
     */
    override val entry: StrategyEntry<SpxIronCondorParams, SpxIronCondorOptions, SpxIronCondorStatus> = LotStrategies.SPX_IRON_CONDOR

    /**
     * License state is derived with this object as its coroutine scope, so it lives as long as the
     * binding's SupervisorJob.
     */
    override val licensed: StateFlow<Boolean> = LicenseManager.argon0DTESpxIronCondorLicensedState(this)

    private val logger = KotlinLogging.logger {}

    /**
     * Starts as INACTIVE and is written by activate and deactivate, by the end-of-task branch of
     * onRunningTaskChanged, and by every state projected from the running task.
     */
    private val statusFlow = MutableStateFlow(SpxIronCondorStatus(StrategyPhase.INACTIVE))

    override val status: StateFlow<SpxIronCondorStatus> = statusFlow

    /**
     * Serializes activate, deactivate and the bookkeeping in onRunningTaskChanged, so a start, a
     * stop and a task-end update cannot interleave their field writes.
     */
    private val mutex = Mutex()

    /**
     * Id of the task that activate submitted or the tasks flow reported; null when no iron condor
     * task is known to be running.
     */
    private var runningTaskId: TaskId? = null
    /**
     * Job that copies the current task's strategy state into statusFlow; it is cancelled and
     * replaced on every task change.
     */
    private var stateCollector: Job? = null
    /**
     * Copied into every projected status as activeParams, and cleared when the task ends or is
     * found terminal.
     */
    private var remoteParams: SpxIronCondorParams? = null
    /**
     * Start time set by activate and reported as since until the task ends.
     */
    private var since: Instant? = null
    /**
     * Set by deactivate so that project reports DEACTIVATING and the end of the task shows
     * stoppedText instead of an error.
     */
    private var stopRequested = false

    /** Lizenz für das Übergehen der Vorbedingungen. */
    private val ignoreAllowed: StateFlow<Boolean> = LicenseManager.featureIgnorePreconditionState(this)

    /** Lizenz für den zeitgesteuerten Start. */
    private val timeBasedAllowed: StateFlow<Boolean> = LicenseManager.featureTimeBasedTradingState(this)

    /**
     * Each text carries a German and an English variant; where a plain message string is needed,
     * the German one (.de) is used.
     */
    private val noTwsPreviewText = RemoteText(
        "Der Desktop hat keine TWS-Verbindung — Vorschau nicht möglich.",
        "The desktop has no TWS connection — preview not possible.")

    private val noTwsStartText = RemoteText(
        "Der Desktop hat keine TWS-Verbindung — Start nicht möglich.",
        "The desktop has no TWS connection — start not possible.")

    private val previewFailedText = RemoteText(
        "Vorschau fehlgeschlagen — Desktop prüfen.",
        "Preview failed — check the desktop.")

    private val ignoreNotLicensedText = RemoteText(
        "Vorbedingungen übergehen ist nicht lizenziert (FEATURE_IGNORE_PRECONDITION).",
        "Ignoring preconditions is not licensed (FEATURE_IGNORE_PRECONDITION).")

    private val timeBasedNotLicensedText = RemoteText(
        "Zeitgesteuerter Start ist nicht lizenziert (FEATURE_TIME_BASED_TRADING).",
        "Time-based start is not licensed (FEATURE_TIME_BASED_TRADING).")

    private val previewRequiredText = RemoteText(
        "Sofort-Start erfordert die bestätigte Kontrakt-Vorschau — bitte Controller-App aktualisieren.",
        "Immediate start requires the confirmed contract preview — please update the controller app.")

    private val startRequestedText = RemoteText(
        "Remote-Start angefordert …",
        "Remote start requested …")

    private val stopRequestedText = RemoteText(
        "Remote-Stopp angefordert — offene Positionen bleiben bestehen.",
        "Remote stop requested — open positions remain untouched.")

    private val stoppedText = RemoteText(
        "Gestoppt — offene Positionen wurden nicht verändert.",
        "Stopped — open positions were not changed.")

    /**
     * The collector runs for the lifetime of the object's scope, so task tracking begins as soon
     * as the object is first used.
     */
    init {
        // Laufenden Task verfolgen: Live-Schritte bzw. das Ende des Tasks in den Remote-Status spiegeln.
        launch {
            // Resolves each listed task, keeps the id of the first SpxIronCondorTask and drops
            // repeats, so onRunningTaskChanged runs only on a change, for example from null to a
            // new id after a start and back to null once the task leaves the list.
            TaskManager.tasks
                .map { tasks -> tasks.mapNotNull { TaskManager.getTask(it.id) }.firstOrNull { it is SpxIronCondorTask }?.id }
                .distinctUntilChanged()
                .collect { id -> onRunningTaskChanged(id) }
        }
    }

    /**
     * Uses the German text as the plain rejection reason and passes both languages along as well.
     */
    private fun rejected(text: RemoteText): TransitionResult.Rejected = TransitionResult.Rejected(text.de, text)

    /**
     * Saved defaults prefill the remote form; when nothing is saved, the defaults are null, and
     * the options always come from currentOptions.
     */
    override suspend fun describe(): StrategyDescription<*, *> {
        // The loaded record may be null; in that case the let block is skipped and no defaults are
        // sent.
        val saved = SpxIronCondorDefaultsStore.load()
        val defaults = saved?.let {
            SpxIronCondorParams(
                accountId = AccountId(it.accountId ?: ""),
                // Senden nur vorbelegen, wo die Lizenz die Übermittlung freigibt.
                transmitToExchange = it.transmitToExchange && storeTransmitAllowed.value,
                quantity = it.quantity
            )
        }
        // The cast holds because currentOptions always builds a SpxIronCondorOptions.
        return StrategyDescription(defaults, emptyList(), currentOptions() as SpxIronCondorOptions)
    }

    /**
     * Snapshot taken at call time: accounts plus the current license flags, stamped with the
     * current time so the controller knows how fresh they are.
     */
    override suspend fun currentOptions(): StrategyOptions = SpxIronCondorOptions(
        accounts = accountRefs(),
        ignorePreconditionsAllowed = ignoreAllowed.value,
        waitForWindowAllowed = timeBasedAllowed.value,
        asOf = Clock.System.now()
    )

    /**
     * Always returns JSON; both a missing connection and a failed calculation are reported as a
     * message inside the preview instead of an exception.
     */
    override suspend fun preview(params: StrategyParams): JsonObject {
        // Any other StrategyParams subtype makes this cast throw a ClassCastException.
        params as SpxIronCondorParams
        // Only a healthy active market connection is used; otherwise the preview carries just the
        // no-TWS message.
        val connection = ConnectionManager.activeMarket.value.value?.takeIf { it.healthy }
            ?: return lotJson.encodeToJsonElement(
                SpxIronCondorPreview.serializer(),
                SpxIronCondorPreview(
                    message = noTwsPreviewText.de,
                    messageText = noTwsPreviewText,
                    asOf = Clock.System.now()
                )
            ).jsonObject

        // Vorschau ohne Task: berechnet aus dem aktuellen Markt die vorausgewählten
        // Kontrakte und Orders.
        val result = try {
            // A fresh strategy instance with settings from the request computes the preview
            // without submitting a task; any exception it throws becomes null.
            SpxIronCondorStrategy().also { it.settings = settings(params) }.buildOrderPreview(connection)
        } catch (e: Exception) {
            logger.warn(e) { "SPX Iron Condor Remote-Vorschau fehlgeschlagen" }
            null
        }
        // Three outcomes: null means the calculation threw, Ok carries contract symbols and
        // orders, and Err carries the rendered error in German plus both language texts.
        val preview = when (result) {
            null -> SpxIronCondorPreview(
                message = previewFailedText.de,
                messageText = previewFailedText,
                asOf = Clock.System.now()
            )
            is Outcome.Ok -> SpxIronCondorPreview(
                contracts = result.value.contracts.map { it.symbol },
                orders = result.value.orders,
                asOf = Clock.System.now()
            )
            is Outcome.Err -> SpxIronCondorPreview(
                message = result.error.render(java.util.Locale.GERMAN),
                messageText = result.error.remoteText(),
                asOf = Clock.System.now()
            )
        }
        // The preview is serialized with the shared lotJson configuration so the controller can
        // decode it with the same model.
        return lotJson.encodeToJsonElement(SpxIronCondorPreview.serializer(), preview).jsonObject
    }

    /**
     * Checks run in a fixed order inside the lock: running task, desk connection, ignore license,
     * time license, confirmed contracts. The first failing check returns its rejection.
     */
    override suspend fun activate(params: StrategyParams): TransitionResult = mutex.withLock {
        params as SpxIronCondorParams
        // A task whose state is still non-terminal counts as already started; an unknown task
        // (null state) or a terminal one falls through and is forgotten below.
        runningTaskId?.let { taskId ->
            if (TaskManager.getTaskState(taskId)?.isTerminal == false) {
                return@withLock TransitionResult.AlreadyInTargetState(statusFlow.value)
            }
        }
        runningTaskId = null
        val accountKey = AccountKey(params.accountId.value)
        // A start needs an order connection on the desk for the requested account.
        if (ConnectionManager.desks.value[accountKey]?.orders == null) {
            return@withLock rejected(noTwsStartText)
        }
        // Vorbedingungen übergehen nur mit Lizenz.
        if (params.ignorePreconditions && !ignoreAllowed.value) {
            return@withLock rejected(ignoreNotLicensedText)
        }
        // Zeitgesteuerter Start nur mit Lizenz.
        if (params.waitForWindow && !timeBasedAllowed.value) {
            return@withLock rejected(timeBasedNotLicensedText)
        }
        // Sofort-Start: die vorausgewählten Kontrakte müssen aus einer bestätigten Vorschau
        // mitkommen; fehlen sie, wird der Start verweigert.
        val expectedContracts = if (params.waitForWindow) {
            // Scheduled starts choose their contracts later, so no preview is required for them.
            null // Zeit-Start: keine vorgegebenen Kontrakte
        } else {
            // An immediate start needs the symbols from the confirmed preview: a missing list
            // rejects with previewRequiredText, and if any symbol fails to parse, the request is
            // rejected with all symbols joined by " / ", for example "A / B".
            params.expectedContracts?.let {
                try {
                    it.map { symbol -> Option.fromSymbol(symbol) }
                } catch (e: IllegalArgumentException) {
                    logger.warn(e) { "Remote SPX Iron Condor: ungültige bestätigte Kontrakte" }
                    return@withLock rejected(
                        RemoteText("Ungültige bestätigte Kontrakte: ${it.joinToString(" / ")}",
                            "Invalid confirmed contracts: ${it.joinToString(" / ")}")
                    )
                }
            } ?: return@withLock rejected(previewRequiredText)
        }

        // These fields are reset before the ACTIVATING status goes out, so project and the end
        // handling of the new task never see values left from an earlier run.
        stopRequested = false
        remoteParams = params
        since = Clock.System.now()
        statusFlow.update {
            SpxIronCondorStatus(
                phase = StrategyPhase.ACTIVATING,
                activeParams = params,
                since = since,
                message = startRequestedText.de,
                messageText = startRequestedText,
                preconditionsIgnored = params.ignorePreconditions
            )
        }
        // waitForWindow = true gives Scheduled with null contracts; false gives Immediate with the
        // parsed preview contracts.
        val mode = if (params.waitForWindow) SpxIronCondorTask.Mode.Scheduled else SpxIronCondorTask.Mode.Immediate
        // Submitting the task also makes it appear in TaskManager.tasks, where the init collector
        // picks it up and starts projecting its state.
        val taskId = TaskManager.submit(
            SpxIronCondorTask(
                mode = mode,
                account = accountKey,
                desks = ConnectionManager.desks,
                transmit = params.transmitToExchange,
                settings = settings(params),
                ignorePreconditions = params.ignorePreconditions,
                expectedContracts = expectedContracts // null = Zeit-Start
            )
        )
        // Set here right away so that a repeated activate within the same lock order already finds
        // the running task.
        runningTaskId = taskId
        // Defaults are stored only after a successful submit, so rejected requests do not
        // overwrite the saved form values.
        SpxIronCondorDefaultsStore.store(
            SpxIronCondorDefaults(
                accountId = params.accountId.value,
                transmitToExchange = params.transmitToExchange,
                quantity = params.quantity
            )
        )
        logger.info { "SPX Iron Condor remote gestartet (Task $taskId)" }
        // The returned status is still the ACTIVATING one; later phases arrive through the status
        // flow.
        TransitionResult.Applied(statusFlow.value)
    }

    /**
     * Only cancels the task; it does not touch positions.
     */
    override suspend fun deactivate(): TransitionResult = mutex.withLock {
        // With no known task there is nothing to stop.
        val taskId = runningTaskId ?: return@withLock TransitionResult.AlreadyInTargetState(statusFlow.value)
        // A terminal or unknown task state counts as already stopped: the fields are cleared and
        // INACTIVE is published directly, because no task end will be reported later.
        if (TaskManager.getTaskState(taskId)?.isTerminal != false) {
            runningTaskId = null
            stopRequested = false
            remoteParams = null
            since = null
            statusFlow.update { it.copy(phase = StrategyPhase.INACTIVE, activeParams = null, since = null) }
            return@withLock TransitionResult.AlreadyInTargetState(statusFlow.value)
        }
        // Set before cancelling so that the task's last projected states show DEACTIVATING and the
        // end is reported as a user stop rather than an error.
        stopRequested = true
        statusFlow.update { it.copy(phase = StrategyPhase.DEACTIVATING, message = stopRequestedText.de, messageText = stopRequestedText) }
        // cancel() beendet den Task — offene Positionen bleiben bestehen.
        TaskManager.cancel(taskId)
        logger.info { "SPX Iron Condor remote gestoppt (Task $taskId)" }
        TransitionResult.Applied(statusFlow.value)
    }

    // --- Zustandsprojektion aus dem laufenden Task ---

    private suspend fun onRunningTaskChanged(taskId: TaskId?) {
        // The old collector is cancelled and awaited first, so no state from the previous task can
        // overwrite the status after this point.
        stateCollector?.cancelAndJoin()
        stateCollector = null
        mutex.withLock {
            // The previous id is kept so that the final state of the task that just ended can
            // still be read.
            val previous = runningTaskId
            runningTaskId = taskId
            // Null means no iron condor task is listed any more, so the last running one has
            // ended.
            if (taskId == null) {
                // Task beendet: Endzustand des zuletzt laufenden Tasks übernehmen.
                val finished = previous?.let { TaskManager.getTask(it) as? SpxIronCondorTask }
                // The end state is read from the task object; it is null if the task is no longer
                // known or has no strategy state.
                val finishedState = finished?.strategyState?.value
                // Beendet sich der Task ohne Nutzer-Stopp mit Fehler, bleibt das als ERROR
                // sichtbar statt als INACTIVE.
                val endedInError = !stopRequested && finishedState.endedInError()
                // The message takes priority in this order: user stop gives stoppedText, an error
                // end gives the task's non-blank message, and otherwise the previous message is
                // kept.
                statusFlow.update {
                    it.copy(
                        phase = when {
                            endedInError -> StrategyPhase.ERROR
                            else -> StrategyPhase.INACTIVE
                        },
                        activeParams = null,
                        since = null,
                        // Bei Fehlerende den Fehlertext des Tasks übernehmen.
                        message = when {
                            stopRequested -> stoppedText.de
                            endedInError -> finishedState?.message?.render(java.util.Locale.GERMAN)?.takeIf { m -> m.isNotBlank() } ?: it.message
                            else -> it.message
                        },
                        messageText = when {
                            stopRequested -> stoppedText
                            endedInError -> finishedState?.message?.remoteText()?.takeIf { t -> t.de.isNotBlank() } ?: it.messageText
                            else -> it.messageText
                        }
                    )
                }
                // All run fields are cleared after the update, because the text choice above still
                // needs stopRequested.
                stopRequested = false
                remoteParams = null
                since = null
                return
            }
        }
        if (taskId != null) {
            // Collector erst nach Freigabe des Mutex starten.
            val task = TaskManager.getTask(taskId) as? SpxIronCondorTask ?: return
            stateCollector = launch {
                // Each emitted state fully replaces the status through project; if the task has no
                // strategy state flow, the collector ends at once.
                task.strategyState?.collect { state -> statusFlow.value = project(state) }
            }
        }
    }

    /** `true`, wenn der Zustand mit Fehler endet: Strategie- oder Schrittfehler. */
    private fun ChecklistStrategyState?.endedInError(): Boolean =
        this != null && (status is StrategyStatus.Error || steps.any { it.status is ChecklistStepStatus.Error })

    /**
     * Phase precedence: a requested stop gives DEACTIVATING, then a strategy error gives ERROR,
     * otherwise ACTIVE. Step errors alone leave the phase ACTIVE.
     */
    private fun project(state: ChecklistStrategyState): SpxIronCondorStatus = SpxIronCondorStatus(
        phase = when {
            // stopRequested is read from the shared field, so states emitted after deactivate show
            // DEACTIVATING until the task ends.
            stopRequested -> StrategyPhase.DEACTIVATING
            state.status is StrategyStatus.Error -> StrategyPhase.ERROR
            else -> StrategyPhase.ACTIVE
        },
        activeParams = remoteParams,
        since = since,
        message = state.message?.render(java.util.Locale.GERMAN)?.takeIf { it.isNotBlank() },
        messageText = state.message?.remoteText()?.takeIf { it.de.isNotBlank() },
        steps = state.steps.map { step ->
            RemoteChecklistStep(
                label = step.key.render(java.util.Locale.GERMAN),
                state = when (step.status) {
                    is ChecklistStepStatus.Unchecked -> RemoteStepState.UNCHECKED
                    is ChecklistStepStatus.Success -> RemoteStepState.SUCCESS
                    is ChecklistStepStatus.Warning -> RemoteStepState.WARNING
                    is ChecklistStepStatus.Error -> RemoteStepState.ERROR
                },
                message = step.status.message?.render(java.util.Locale.GERMAN)?.takeIf { it.isNotBlank() },
                labelText = step.key.remoteText(),
                messageText = step.status.message?.remoteText()?.takeIf { it.de.isNotBlank() }
            )
        },
        preconditionsIgnored = state.ignored
    )

    /**
     * Both preview and activate use this mapping, so the settings for a previewed order match the
     * ones for the started task.
     */
    private fun settings(params: SpxIronCondorParams): SpxIronCondorSettings =
        SpxIronCondorSettings(contracts = params.quantity, manualRelease = params.manualRelease)

    /** Lizenz für das Senden an die Börse; begrenzt die Vorbelegung in [describe]. */
    private val storeTransmitAllowed: StateFlow<Boolean> =
        LicenseManager.featureStoreTransmitState(SpxIronCondorRemoteBinding)
}
