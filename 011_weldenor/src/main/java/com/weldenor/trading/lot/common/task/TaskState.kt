package com.weldenor.trading.lot.common.task

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant

/**
 * Immutable snapshot representing the current state of a task.
 *
 * A [TaskState] captures task lifecycle information, timing data, progress,
 * and error details in a single immutable object.
 *
 * This type is designed to be:
 * - thread-safe
 * - suitable for logging and monitoring
 *
 * State transitions should always create a new copy using [copy].
 */
data class TaskState(
    val status: TaskStateEnum,
    val info: Any? = null,
    val error: String? = null,
    val details: String? = null,
    val progress: Float? = null,
    val startedAt: Instant? = null,
    val stoppedAt: Instant? = null,
    val statusMessage: String? = null,
    val stackTrace: String? = null,
) {
    /**
     * Total task execution duration.
     *
     * Uses [startedAt] as the starting point and either:
     * - [stoppedAt] for completed tasks
     * - current time for running tasks
     *
     * Returns null if the task has not started.
     */
    val duration: Duration?
        get() = startedAt?.let { start ->
            (stoppedAt ?: Clock.System.now()) - start
        }

    /**
     * Indicates whether the task has reached a terminal state.
     *
     * Terminal states:
     * - [TaskStateEnum.FINISHED]
     * - [TaskStateEnum.CANCELLED]
     * - [TaskStateEnum.FAILED]
     */
    val isTerminal: Boolean
        get() = status in setOf(
            TaskStateEnum.FINISHED,
            TaskStateEnum.CANCELLED,
            TaskStateEnum.FAILED
        )

    /**
     * Because TaskState is a data class, INITIAL compares equal to any state with status INIT and
     * no other fields set. A duration is only reported once startedAt is set, and it keeps growing
     * against the system clock until stoppedAt is filled in.
     */
    companion object {
        /**
         * Initial task state used before execution starts.
         */
        val INITIAL = TaskState(
            status = TaskStateEnum.INIT
        )
    }
}
