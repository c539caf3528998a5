/*
 * Defines the fixed set of task lifecycle events a manager can publish, each carrying a task id
 * and a timestamp. Each variant's timestamp defaults to Clock.System.now() when the object is
 * constructed, so a caller who omits it records creation time. Because the interface is sealed, a
 * when over TaskEvent covering all eight variants needs no else branch.
 */
package com.weldenor.trading.lot.common.task

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant

/**
 * Events emitted during task lifecycle.
 */
sealed interface TaskEvent {
    /**
     * Every variant must supply this, including the shutdown event, which has no real task behind
     * it.
     */
    val taskId: TaskId
    /**
     * Read from the system wall clock by default, so it can move backwards if that clock is
     * adjusted.
     */
    val timestamp: Instant

    /**
     * Task was submitted to the manager.
     */
    data class Submitted(
        override val taskId: TaskId,
        val name: String,
        override val timestamp: Instant = Clock.System.now()
    ) : TaskEvent

    /**
     * Task execution started.
     */
    data class Started(
        override val taskId: TaskId,
        override val timestamp: Instant = Clock.System.now()
    ) : TaskEvent

    /**
     * Task state changed.
     */
    data class StateChanged(
        override val taskId: TaskId,
        val oldState: TaskState,
        val newState: TaskState,
        override val timestamp: Instant = Clock.System.now()
    ) : TaskEvent

    /**
     * Task completed successfully.
     */
    data class Completed(
        override val taskId: TaskId,
        override val timestamp: Instant = Clock.System.now()
    ) : TaskEvent

    /**
     * Task failed with an error.
     */
    data class Failed(
        override val taskId: TaskId,
        val error: Throwable,
        val willRetry: Boolean,
        override val timestamp: Instant = Clock.System.now()
    ) : TaskEvent

    /**
     * Task was cancelled.
     */
    data class Cancelled(
        override val taskId: TaskId,
        override val timestamp: Instant = Clock.System.now()
    ) : TaskEvent

    /**
     * Task is being retried.
     */
    data class Retrying(
        override val taskId: TaskId,
        val attempt: Int,
        val delay: Duration,
        override val timestamp: Instant = Clock.System.now()
    ) : TaskEvent

    /**
     * Shutdown initiated.
     */
    data class ShutdownInitiated(
        override val timestamp: Instant = Clock.System.now()
    ) : TaskEvent {
        /**
         * A getter rather than a stored field, so each read builds a new TaskId from the same
         * fixed text; listeners keyed by task id file every shutdown event under that one id.
         */
        override val taskId: TaskId get() = TaskId("__shutdown__")
    }
}
