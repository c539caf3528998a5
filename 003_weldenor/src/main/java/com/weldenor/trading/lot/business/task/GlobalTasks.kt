/*
 * Runs the application's long-lived background work on one IO-dispatched scope whose uncaught
 * errors go through catchWithLogging. Four task kinds are submitted to TaskManager, and each
 * task's id is stored after submit so the matching stop call can cancel it and clear the slot;
 * restart is stop followed by start. The conversion-rate task also gets a single watcher coroutine
 * that resubmits it whenever the configured system currency changes. launchDailyAt provides a
 * repeating wall-clock schedule on the same scope.
 */
package com.weldenor.trading.lot.business.task

import com.weldenor.trading.common.now
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * Application-weit laufende Hintergrund-Tasks: Auto-Matcher, Auto-Cleanup,
 * Umrechnungskurs-Aktualisierung und PnL-Lots-FX-Refresh.
 */
object GlobalTasks : CoroutineScope by CoroutineScope(Dispatchers.IO + catchWithLogging()) {

    /**
     * A null id means no task of this kind is currently recorded, either never started or already
     * stopped.
     */
    private var taskIdAutomatcher: TaskId? = null
    private var taskIdAutoCleanup: TaskId? = null
    /**
     * Internal, unlike the other ids, so code elsewhere in the module can read or reset it.
     */
    internal var taskIdUpdateConversionRates: TaskId? = null
    private var taskIdPnlLotsFxRefresh: TaskId? = null

    /** Watcher, der die Umrechnungskurs-Aktualisierung bei Wechsel der System-Währung neu aufsetzt. */
    private var conversionRatesCurrencyWatcher: Job? = null

    /**
     * Plant [action] wiederholt zu einer festen Wandzeit ein — jeden Tag um [time] in [zone].
     * Der nächste Lauf wird jedes Mal neu aus der aktuellen Uhrzeit berechnet.
     * Stopp per Abbruch des zurückgegebenen Jobs.
     */
    fun launchDailyAt(time: LocalTime, zone: TimeZone, name: String, action: suspend () -> Unit): Job =
        launch {
            while (isActive) {
                // The target is derived from now() on every pass, so the wait after a long action
                // is measured from when it finished.
                val next = nextDailyRun(now(), time, zone)
                logger.debug { "$name: nächster Tageslauf um $next ($time $zone)" }
                // A non-positive difference makes delay return at once, so the action runs
                // immediately.
                delay(next - now())
                try {
                    action()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that cancelling the returned Job ends the loop
                    // instead of being logged as a failed run.
                    throw e
                } catch (e: Throwable) {
                    // Ein fehlgeschlagener Lauf darf den Zeitplan nicht beenden
                    // — sonst stünde der Tageslauf bis zum App-Neustart still.
                    logger.error(e) { "$name: Tageslauf um $time $zone fehlgeschlagen" }
                }
            }
        }

    /**
     * Calling this twice without stopping overwrites the stored id, so stop then cancels only the
     * latest submission.
     */
    fun startAutomatcher() {
        AutoMatchExecutionsTask().also {
            TaskManager.submit(it)
            taskIdAutomatcher = it.id
        }
    }

    fun stopAutomatcher() {
        // Does nothing when no id is stored, so repeated stops are harmless.
        taskIdAutomatcher?.let {
            TaskManager.cancel(it)
            taskIdAutomatcher = null
        }
    }

    fun restartAutomatcher() {
        stopAutomatcher()
        startAutomatcher()
    }

    fun startAutoCleanup() {
        AutoCleanupOrdersTask().also {
            TaskManager.submit(it)
            taskIdAutoCleanup = it.id
        }
    }

    fun stopAutoCleanup() {
        taskIdAutoCleanup?.let {
            TaskManager.cancel(it)
            taskIdAutoCleanup = null
        }
    }

    fun restartAutoCleanup() {
        stopAutoCleanup()
        startAutoCleanup()
    }

    fun startUpdateConversionRates() {
        UpdateConversionRatesTask().also {
            TaskManager.submit(it)
            taskIdUpdateConversionRates = it.id
        }
        // Einmaliger Watcher: Wechselt die System-Währung, wird der Task neu gestartet.
        if (conversionRatesCurrencyWatcher == null) {
            // The watcher is created once and is not cancelled by stopUpdateConversionRates.
            conversionRatesCurrencyWatcher = launch {
                // For currencies EUR, EUR, USD, distinctUntilChanged yields EUR, USD and drop(1)
                // leaves USD, giving one restart.
                PreConfiguration.state
                    .map { it.systemCurrency }
                    .distinctUntilChanged()
                    .drop(1) // Startwert überspringen — der Task wird in startUpdateConversionRates gesetzt
                    .collect {
                        // Cancelling the old task before submitting the new one keeps a single
                        // conversion-rate task running.
                        stopUpdateConversionRates()
                        UpdateConversionRatesTask().also {
                            TaskManager.submit(it)
                            taskIdUpdateConversionRates = it.id
                        }
                    }
            }
        }
    }

    fun stopUpdateConversionRates() {
        taskIdUpdateConversionRates?.let {
            TaskManager.cancel(it)
            taskIdUpdateConversionRates = null
        }
    }

    /**
     * Follows the same submit-then-store-id pattern as the other starters.
     */
    fun startPnlLotsFxRefresh() {
        PnlLotsFxRefreshTask().also {
            TaskManager.submit(it)
            taskIdPnlLotsFxRefresh = it.id
        }
    }

    fun stopPnlLotsFxRefresh() {
        taskIdPnlLotsFxRefresh?.let {
            TaskManager.cancel(it)
            taskIdPnlLotsFxRefresh = null
        }
    }
}
