/*
 * Runs automatic execution matching as a continuous, low-priority parallel task by listening on
 * the shared event stream and running AutoMatchExecutionsCmd for each RequestAutomatchingEvent. A
 * request is emitted on subscription, so one matching pass runs at start-up without waiting for an
 * outside request.
 */
package com.weldenor.trading.lot.business.task

import com.weldenor.trading.lot.business.cmd.AutoMatchExecutionsCmd
import com.weldenor.trading.lot.business.event.RequestAutomatchingEvent
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.task.AbstractTask
import com.weldenor.trading.lot.common.task.ExecutionMode
import com.weldenor.trading.lot.common.task.TaskContext
import com.weldenor.trading.lot.common.task.TaskLifecycle
import com.weldenor.trading.lot.common.task.TaskPriority
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.onSubscription
import mu.KotlinLogging

class AutoMatcherTask : AbstractTask(
    name = "Execution Auto-Matching",
    lifecycle = TaskLifecycle.CONTINUOUS,
    executionMode = ExecutionMode.Parallel,
    priority = TaskPriority.LOW
) {
    override suspend fun execute(context: TaskContext) {

        logger.info("Starte Auto-Matching...")
        context.updateInfo("Starte Auto-Matching...")

        // Collecting a shared flow never completes by itself, so execute suspends until the task
        // is cancelled; requests are handled one after another.
        EventManager.events
            .onSubscription { emit(RequestAutomatchingEvent) } // Initialer Event
            .filterIsInstance<RequestAutomatchingEvent>()
            .collect { event ->
                AutoMatchExecutionsCmd().execute()
            }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }


}
