/*
 * Contract for a runnable task with scheduling settings and observable state; execute receives a
 * TaskContext, and the lifecycle hooks do nothing by default.
 */
package com.weldenor.trading.lot.common.task

import kotlinx.coroutines.flow.StateFlow

interface ITask {
    val id: TaskId
    val name: String
    val lifecycle: TaskLifecycle
    val executionMode: ExecutionMode
    val priority: TaskPriority
    val retryPolicy: RetryPolicy
    val state: StateFlow<TaskState>

    suspend fun execute(context: TaskContext)
    suspend fun cancel()

    suspend fun onStart() {}
    suspend fun onComplete() {}
    suspend fun onError(error: Throwable) {}
    suspend fun onCancel() {}
}
