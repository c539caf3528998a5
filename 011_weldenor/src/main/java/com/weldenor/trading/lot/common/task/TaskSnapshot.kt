/*
 * Copies a task's identity, scheduling fields and current state into an immutable record, adding
 * the caller's attempt number and the retry policy's maximum.
 */
package com.weldenor.trading.lot.common.task

/**
 * Immutable captured view of task state
 */
data class TaskSnapshot(
    val id: TaskId,
    val name: String,
    val lifecycle: TaskLifecycle,
    val executionMode: ExecutionMode,
    val priority: TaskPriority,
    val state: TaskState,
    val attempt: Int,
    val maxAttempts: Int,
    val type: String?
) {
    companion object {
        /**
         * The state value is read once, so later changes don't show; type is null for anonymous or
         * local classes.
         */
        fun from(task: ITask, attempt: Int) = TaskSnapshot(
            id = task.id,
            name = task.name,
            lifecycle = task.lifecycle,
            executionMode = task.executionMode,
            priority = task.priority,
            state = task.state.value,
            attempt = attempt,
            maxAttempts = task.retryPolicy.maxAttempts,
            type = task::class.qualifiedName
        )
    }
}
