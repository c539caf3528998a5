/*
 * Closed set of modes: parallel, sequential, or a named mutex group.
 */
package com.weldenor.trading.lot.common.task

sealed interface ExecutionMode {
    data object Parallel : ExecutionMode
    data object Sequential : ExecutionMode
    data class MutexGroup(val mutex: String) : ExecutionMode
}
