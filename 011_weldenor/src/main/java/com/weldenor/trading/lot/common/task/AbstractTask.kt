/*
 * Base for tasks that holds identity, scheduling settings, an observable state and a cancellation
 * flag. Subclasses change state through setState or the atomic updateState, and poll
 * isCancellationRequested, which cancel sets and resetCancellation clears.
 */
package com.weldenor.trading.lot.common.task

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

abstract class AbstractTask(
    override val name: String,
    override val lifecycle: TaskLifecycle = TaskLifecycle.ONE_SHOT,
    override val executionMode: ExecutionMode = ExecutionMode.Parallel,
    override val priority: TaskPriority = TaskPriority.NORMAL,
    override val retryPolicy: RetryPolicy = RetryPolicy.None
) : ITask {

    /**
     * Each instance gets a new TaskId.
     */
    override val id = TaskId()

    private val _state = MutableStateFlow(TaskState.INITIAL)
    final override val state: StateFlow<TaskState> = _state

    private val cancellationRequested = AtomicBoolean(false)

    /**
     * Requests cancellation of this task (cooperative — the task must check
     * [isCancellationRequested] and respond to it).
     */
    override suspend fun cancel() {
        cancellationRequested.set(true)
    }

    fun updateState(block: (TaskState) -> TaskState) {
        // update retries the block on contention, so the block may run more than once and should
        // have no side effects.
        _state.update(block)
    }

    fun setState(state: TaskState) {
        _state.value = state
    }

    fun isCancellationRequested(): Boolean = cancellationRequested.get()

    fun resetCancellation() {
        cancellationRequested.set(false)
    }

}
