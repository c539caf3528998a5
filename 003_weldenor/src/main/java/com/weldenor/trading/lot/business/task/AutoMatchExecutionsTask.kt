package com.weldenor.trading.lot.business.task

import com.weldenor.trading.lot.business.cmd.AutoMatchExecutionsCmd
import com.weldenor.trading.lot.business.event.RequestAutomatchingEvent
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.event.expandCombinedEvents
import com.weldenor.trading.lot.common.task.AbstractTask
import com.weldenor.trading.lot.common.task.ExecutionMode
import com.weldenor.trading.lot.common.task.TaskContext
import com.weldenor.trading.lot.common.task.TaskLifecycle
import com.weldenor.trading.lot.common.task.TaskPriority
import com.weldenor.trading.lot.common.task.collectResilient

import java.util.concurrent.CancellationException

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.filterIsInstance

import mu.KLogger
import mu.KotlinLogging

/**
 * Lauscht auf [RequestAutomatchingEvent]s und startet nach einer Ruhefrist ein Matching.
 *
 * Beim Start läuft zusätzlich **einmalig** ein Aufhol-Lauf.
 *
 * **Parallele Ausführung**, **Continuous**, niedrige Priorität.
 */
class AutoMatchExecutionsTask : AbstractTask(
    name = "Execution Auto-Matching",
    lifecycle = TaskLifecycle.CONTINUOUS,
    executionMode = ExecutionMode.Parallel,
    priority = TaskPriority.LOW,
) {
    companion object {
        private val logger: KLogger = KotlinLogging.logger {}

        /** Ruhefrist nach einem Anstoß, bevor ein Matching-Lauf gestartet wird. */
        internal val SETTLE_DELAY = 200.milliseconds
    }

    /**
     * The catch-up run completes before subscribing, so events emitted while it runs are not
     * received by this collector.
     */
    override suspend fun execute(context: TaskContext) {
        logger.info("Starte Auto-Matching...")
        context.updateInfo("Starte Auto-Matching...")

        // Catch-up on boot: match anything accumulated before we started listening.
        try {
            AutoMatchExecutionsCmd().execute()
        } catch (e: CancellationException) {
            // CancellationException must be rethrown so that cancelling the task stops it here
            // instead of being logged and swallowed as a failed catch-up run.
            throw e
        } catch (t: Throwable) {
            // Any other failure of the catch-up run is only logged, so the event listener below
            // still starts.
            logger.error(t) { "Aufhol-Lauf beim Start fehlgeschlagen — es wird trotzdem auf Events gehorcht" }
        }

        // Kombi-Events auflösen, damit enthaltene RequestAutomatchingEvents ankommen
        EventManager.events
            .expandCombinedEvents()
            .filterIsInstance<RequestAutomatchingEvent>()
            // Kumulieren statt queuen: während ein Matching läuft, reicht ein erneuter Anstoß.
            .conflate()
            .collectResilient(context, name) {
                // Settle: wait briefly before matching.
                delay(SETTLE_DELAY)
                // Because conflate() keeps only the newest event, a burst of requests that arrives
                // during the delay or during a running match leads to at most one further run, not
                // one run per event.
                AutoMatchExecutionsCmd().execute()
            }
    }
}
