/*
 * AbstractTask starts INITIALIZED, enters RUNNING on start(), and ends FINISHED, CANCELLED or
 * FAILED.
 */
package com.weldenor.tradng.lot.common.task

enum class TaskState {
    INITIALIZED,
    RUNNING,
    FINISHED,
    CANCELLED,
    FAILED
}
