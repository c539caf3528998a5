package com.weldenor.trading.lot.app.price

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.business.task.GlobalTasks
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskManager
import kotlinx.coroutines.Job
import mu.KotlinLogging

/** Task-Id des laufenden Price-Syncs. */
private var taskIdPriceSync: TaskId? = null

/** Job der täglichen Sync-Planung. */
private var dailyPriceSyncJob: Job? = null

/**
 * Startet den Price-Sync und merkt sich die Task-Id.
 */
fun GlobalTasks.startPriceSync() {
    val task = PriceSyncTask()
    TaskManager.submit(task)
    // Only the newest task id is kept; a second start without stop leaves the earlier task
    // uncancelled by stopPriceSync.
    taskIdPriceSync = task.id
}

/** Bricht einen laufenden Sync ab. */
fun GlobalTasks.stopPriceSync() {
    // Clearing the id after cancel makes repeated stops harmless.
    taskIdPriceSync?.let { TaskManager.cancel(it) }
    taskIdPriceSync = null
}

/** Startet den Sync neu. */
fun GlobalTasks.restartPriceSync() {
    stopPriceSync()
    startPriceSync()
}

/*
 *****************************************************************************
 * Täglicher Re-Sync
 *****************************************************************************
 */

/**
 * Plant den täglichen Re-Sync (Start bei [PriceSyncTask.DAILY_SYNC_TIME_NY],
 * New Yorker Zeit) ein. Ohne Verbindung wird der Lauf übersprungen; eine
 * bereits aktive Planung bleibt bestehen.
 */
fun GlobalTasks.startDailyPriceSync() {
    // A still-active schedule is kept, so repeated calls never stack daily jobs.
    if (dailyPriceSyncJob?.isActive == true) return
    dailyPriceSyncJob = launchDailyAt(
        targetTimeOfDay = PriceSyncTask.DAILY_SYNC_TIME_NY,
        zone = newYorkTimezone,
        description = "Price Sync",
    ) {
        // The connection is checked at each trigger time, not at scheduling time; a missed day is
        // only logged, not retried.
        if (ConnectionManager.connectedState.value) startPriceSync()
        else KotlinLogging.logger("PriceSyncSchedule").info {
            "Price Sync ${PriceSyncTask.DAILY_SYNC_TIME_NY} New York übersprungen: nicht verbunden"
        }
    }
}

/** Bricht die tägliche Sync-Planung ab. */
fun GlobalTasks.stopDailyPriceSync() {
    // Cancels the schedule only; a sync already started by it keeps running until stopPriceSync.
    dailyPriceSyncJob?.cancel()
    dailyPriceSyncJob = null
}
