/*
 * Runs as a continuous, parallel, low-priority task that listens on the shared event stream for
 * cleanup requests. For each request it takes, it pauses briefly and then runs the order cleanup
 * command.
 */
package com.weldenor.trading.lot.business.task

import com.weldenor.trading.lot.business.cmd.AutoCleanupOrdersCmd
import com.weldenor.trading.lot.business.event.RequestAutoCleanupOrdersEvent
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.event.expandCombinedEvents
import com.weldenor.trading.lot.common.task.AbstractTask
import com.weldenor.trading.lot.common.task.ExecutionMode
import com.weldenor.trading.lot.common.task.TaskContext
import com.weldenor.trading.lot.common.task.TaskLifecycle
import com.weldenor.trading.lot.common.task.TaskPriority
import com.weldenor.trading.lot.common.task.collectResilient
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.filterIsInstance
import mu.KotlinLogging

class AutoCleanupOrdersTask : AbstractTask(
    "Execution Cleanup",
    TaskLifecycle.CONTINUOUS,
    ExecutionMode.Parallel,
    TaskPriority.LOW
) {
    companion object {
        private val logger = KotlinLogging.logger {}
        private val SETTLE_DELAY = 200.toDuration(DurationUnit.MILLISECONDS)
    }

    override suspend fun execute(context: TaskContext) {
        logger.info("Starting Cleanup...")
        context.updateInfo("Starting Cleanup...")

        // Combined events are expanded first, so cleanup requests nested inside them are also
        // matched.
        EventManager.events.expandCombinedEvents()
            .filterIsInstance<RequestAutoCleanupOrdersEvent>()
            .conflate()
            .collectResilient(context, name) {
                // Wait briefly before each cleanup run
                delay(SETTLE_DELAY)
                AutoCleanupOrdersCmd().execute()
            }
    }
}
