/*
 * Keeps at most one tracked Flex import task, remembered in a file-level id, and builds it from
 * the token and query id in the preconfiguration state; start submits only when no tracked task is
 * still running, stop cancels and forgets it, and restart runs both in that order.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.task.GlobalTasks
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskManager

// ID des Import-Tasks.
private var taskIdFlexImport: TaskId? = null

fun GlobalTasks.startFlexImport() {
    if (taskIdFlexImport != null) {
        // Nur starten, wenn nicht bereits ein laufender Task existiert...
        val state = TaskManager.getTaskState(taskIdFlexImport!!)
        // An unknown id (null state) or a finished task falls through, so a new task is started.
        if (state != null && !state.isTerminal) return
    }

    val flexToken = (PreConfiguration.state.value as PreConfiguration.ConfigState).flexToken
    val flexQueryId = (PreConfiguration.state.value as PreConfiguration.ConfigState).flexQueryId
    // If either value is missing, nothing is submitted and the old id stays.
    if (flexToken != null && flexQueryId != null) {
        val task = DownloadAndImportFlexActivityTask(token = flexToken, query = flexQueryId)
        TaskManager.submit(task)
        taskIdFlexImport = task.id
    }
}

fun GlobalTasks.stopFlexImport() {
    if (taskIdFlexImport != null) {
        TaskManager.cancel(taskIdFlexImport!!)
        taskIdFlexImport = null
    }
}

fun GlobalTasks.restartFlexImport() {
    stopFlexImport()
    startFlexImport()
}
