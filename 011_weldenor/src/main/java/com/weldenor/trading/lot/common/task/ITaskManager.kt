/*
 * Contract for submitting, cancelling and looking up tasks by id, with snapshots and events
 * exposed as flows; shutdown suspends up to a timeout, 30 seconds by default.
 */
package com.weldenor.trading.lot.common.task

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface ITaskManager {
    val tasks: StateFlow<List<TaskSnapshot>>
    val events: SharedFlow<TaskEvent>

    fun submit(task: ITask): TaskId
    fun cancel(taskId: TaskId)
    fun cancelAll()

    fun getTask(taskId: TaskId): ITask?
    fun getTaskState(taskId: TaskId): TaskState?

    val isShuttingDown: StateFlow<Boolean>
    suspend fun shutdown(timeout: Duration = 30.seconds)
}
