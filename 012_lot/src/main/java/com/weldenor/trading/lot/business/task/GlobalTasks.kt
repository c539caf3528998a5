/*
 * Tracks one task id for each kind of background job (flex import, TWS import, price sync and the
 * auto-matcher) and starts, cancels or restarts each through TaskManager. Each start builds a
 * task, submits it and records its id. Each stop cancels the recorded id, if any, and clears it.
 * Restart is a stop followed by a start, so the old task is cancelled before its replacement is
 * submitted.
 */
package com.weldenor.trading.lot.business.task

import com.weldenor.trading.lot.app.config.Configuration
import com.weldenor.trading.lot.app.price.PriceSyncTask
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskManager
import com.weldenor.trading.lot.ib.flex.activity.DownloadAndImportFlexActivityTask
import com.weldenor.trading.lot.ib.tws.TwsExecutionImportTask

object GlobalTasks {
    private var taskIdFlexImport: TaskId? = null
    private var taskIdTwsImport: TaskId? = null
    private var taskIdPriceSync: TaskId? = null
    private var taskIdAutomatcher: TaskId? = null

    /**
     * The flex import starts only when both the token and the query id from Configuration are
     * non-blank; otherwise it returns without submitting anything or changing the stored id.
     */
    fun startFlexImport() {
        val token = Configuration.flexTokenProperty.value
        if (token.isNullOrBlank()) return
        val queryId = Configuration.flexQueryIdProperty.value
        if (queryId.isNullOrBlank()) return
        val task = DownloadAndImportFlexActivityTask(token = token, queryId = queryId)
        TaskManager.submit(task)
        taskIdFlexImport = task.id
    }

    fun stopFlexImport() {
        taskIdFlexImport?.let {
            TaskManager.cancel(it)
            taskIdFlexImport = null
        }
    }

    /**
     * If the configuration has been cleared, restart still cancels the running import and then
     * starts nothing, so the id stays null.
     */
    fun restartFlexImport() {
        stopFlexImport()
        startFlexImport()
    }

    fun startTwsImport() {
        val task = TwsExecutionImportTask()
        TaskManager.submit(task)
        taskIdTwsImport = task.id
    }

    fun stopTwsImport() {
        taskIdTwsImport?.let {
            TaskManager.cancel(it)
            taskIdTwsImport = null
        }
    }

    fun restartTwsImport() {
        stopTwsImport()
        startTwsImport()
    }

    fun startPriceSync() {
        val task = PriceSyncTask()
        TaskManager.submit(task)
        taskIdPriceSync = task.id
    }

    fun stopPriceSync() {
        taskIdPriceSync?.let {
            TaskManager.cancel(it)
            taskIdPriceSync = null
        }
    }

    fun restartPriceSync() {
        stopPriceSync()
        startPriceSync()
    }

    fun startAutomatcher() {
        val task = AutoMatcherTask()
        TaskManager.submit(task)
        taskIdAutomatcher = task.id
    }

    fun stopAutomatcher() {
        taskIdAutomatcher?.let {
            TaskManager.cancel(it)
            taskIdAutomatcher = null
        }
    }

    fun restartAutomatcher() {
        stopAutomatcher()
        startAutomatcher()
    }
}
