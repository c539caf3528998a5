package com.weldenor.trading.lot.common.task

/**
 * Lifecycle policy for a task.
 */
enum class TaskLifecycle {
    /**
     * Task completes after a single execution.
     */
    ONE_SHOT,
    
    /**
     * Task runs repeatedly.
     */
    CONTINUOUS
}
