package com.weldenor.trading.lot.business.task

import com.weldenor.trading.lot.business.cmd.DeleteTradeCmd
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.common.task.AbstractTask
import com.weldenor.trading.lot.common.task.ExecutionMode
import com.weldenor.trading.lot.common.task.TaskContext
import com.weldenor.trading.lot.common.task.TaskLifecycle
import com.weldenor.trading.lot.common.task.TaskPriority
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.delay
import mu.KotlinLogging

/**
 * Autoclean-Task.
 * Diese Task löscht alle Trades die als AutoClean markiert sind, den Status "PLANNED" haben
 * und weder Executions noch Orders besitzen.
 */
class AutoCleanupTask : AbstractTask(
    name = "Execution Cleanup",
    lifecycle = TaskLifecycle.CONTINUOUS,
    executionMode = ExecutionMode.Parallel,
    priority = TaskPriority.LOW
) {
    override suspend fun execute(context: TaskContext) {
        logger.info("Starting Cleanup...")
        context.updateInfo("Starting Cleanup...")

        // Runs until the coroutine is cancelled; delay is the cancellation point between passes.
        while (true) {
            logger.info("Running Cleanup...")
            context.updateInfo("Running Cleanup...")

            // Löschen von Trades die den Status "PLANNED" haben und als AutoClean markiert sind
            while (true) {
                // The filter is re-run after each batch, so deleted trades drop out and the next
                // ten are read; the inner loop ends when a query returns nothing or no trade of a
                // batch could be deleted.
                val trades = QTradeDB()
                    .autoClean.eq(true)
                    .state.eq(TradeState.PLANNED)
                    .executions.isEmpty
                    .orders.isEmpty
                    .setMaxRows(10) // Es werden je Durchlauf nur 10 Trades gelesen
                    .findList()

                // An empty result means the backlog is cleared, so the pass ends and the hourly
                // pause begins.
                if (trades.isEmpty()) break

                // A failed delete is logged and skipped so one trade cannot stop the batch, but it
                // still matches the filter and will be read again in the next query.
                var deleted = false
                trades.forEach { t ->
                    try {
                        DeleteTradeCmd(t).execute()
                        deleted = true
                    } catch (e: Exception) {
                        logger.warn(e) { "Fehler beim automatischen Löschen eines Trades ${t.name}" }
                    }

                }
                if (!deleted) break
            }

            // Pause für 1 Stunde
            delay(1.hours)
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
