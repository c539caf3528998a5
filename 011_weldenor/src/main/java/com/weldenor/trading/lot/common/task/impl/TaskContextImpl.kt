/*
 * Lets a running task change its own state (info, details, progress) through
 * AbstractTask.updateState and then calls onStateUpdate after each change so listeners can react.
 * Cancellation is read from the task's own flag. ensureActive turns that flag into an exception
 * the task can throw.
 */
package com.weldenor.trading.lot.common.task.impl

import com.weldenor.trading.lot.common.task.AbstractTask
import com.weldenor.trading.lot.common.task.TaskContext
import com.weldenor.trading.lot.common.task.TaskState
import java.util.concurrent.CancellationException

/**
 * Konkrete Implementierung des TaskContext.
 *
 * Erlaubt Tasks, ihren Fortschritt und Status zu aktualisieren.
 *
 * @param task Der Task, für den dieser Context gilt
 * @param onStateUpdate Callback, der aufgerufen wird, wenn sich der State ändert
 *
 */
class TaskContextImpl(
    private val task: AbstractTask,
    private val onStateUpdate: () -> Unit
) : TaskContext {

    override fun updateInfo(info: Any) {
        task.updateState { it.copy(info = info) }
        onStateUpdate()
    }

    override fun updateDetails(details: String) {
        task.updateState { it.copy(details = details) }
        onStateUpdate()
    }

    override fun updateProgress(progress: Float) {
        // A value outside 0..1 throws IllegalArgumentException before the state changes, so
        // onStateUpdate is not called; for example, 1.5f is rejected.
        require(progress in 0f..1f) { "Progress must be between 0.0 and 1.0, was: $progress" }
        task.updateState { it.copy(progress = progress) }
        onStateUpdate()
    }

    override fun update(info: Any?, progress: Float?) {
        progress?.let {
            require(it in 0f..1f) { "Progress must be between 0.0 and 1.0, was: $it" }
        }

        // A null argument keeps the current value, so update(null, 0.5f) changes only the
        // progress.
        task.updateState { state: TaskState ->
            state.copy(
                info = info ?: state.info,
                progress = progress ?: state.progress
            )
        }
        onStateUpdate()
    }

    override val isCancellationRequested: Boolean get() {
        return task.isCancellationRequested()
    }

    /**
     * Checks the task's flag, not the coroutine job; the thrown CancellationException is the type
     * coroutines treat as normal cancellation.
     */
    override fun ensureActive() {
        if (task.isCancellationRequested()) {
            throw CancellationException("Task ${task.name} was cancelled")
        }
    }
}
