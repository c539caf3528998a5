package com.weldenor.trading.lot.common.task

/**
 * Represents the lifecycle status of a task.
 *
 * This enum defines the possible states a task can be in during execution.
 * Typical state progression:
 * [INIT] → [RUNNING] → ([FINISHED] | [CANCELLED] | [FAILED])
 */
enum class TaskStateEnum {

    /**
     * Task has been created but not yet started.
     *
     * Initial state before execution begins.
     */
    INIT,

    /**
     * Task is currently being executed.
     */
    RUNNING,

    /**
     * Task finished successfully.
     */
    FINISHED,

    /**
     * Task was cancelled before or during execution.
     */
    CANCELLED,

    /**
     * Task execution failed with an error.
     */
    FAILED
}
