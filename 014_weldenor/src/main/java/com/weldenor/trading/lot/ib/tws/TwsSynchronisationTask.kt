/*
 * Starts, stops and restarts a TwsSynchronisationTask through TaskManager, keeping the submitted
 * task's id in a file-level variable so that stop can cancel it.
 */
package com.weldenor.trading.lot.ib.tws

import com.weldenor.trading.lot.business.task.GlobalTasks
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskManager

/**
 * Null means no task is tracked; each start overwrites it with the newest task's id.
 */
private var taskIdTwsSynchronization: TaskId? = null

fun GlobalTasks.startTwsSynchronization() {
  TwsSynchronisationTask()
    .also {
      TaskManager.submit(it)
      taskIdTwsSynchronization = it.id
    }
}

fun GlobalTasks.stopTwsSynchronization() {
  taskIdTwsSynchronization?.let { TaskManager.cancel(it); taskIdTwsSynchronization = null }
}

fun GlobalTasks.restartTwsSynchronization() {
  // Stopping first cancels the tracked task and clears its id before a new task is submitted.
  stopTwsSynchronization()
  startTwsSynchronization()
}
