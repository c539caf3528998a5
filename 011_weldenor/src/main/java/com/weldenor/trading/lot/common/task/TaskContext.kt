package com.weldenor.trading.lot.common.task

import java.util.concurrent.CancellationException

/**
 * Context provided to tasks during execution.
 *
 * Allows tasks to report dynamic information (info and progress)
 * that can change during execution.
 */
interface TaskContext {
    /**
     * Update the current info.
     */
    fun updateInfo(info: Any)
    /**
     * Sets free-text details, separate from the info value set by updateInfo.
     */
    fun updateDetails(details: String)
    
    /**
     * Update the current progress.
     */
    fun updateProgress(progress: Float)
    
    /**
     * Update info and progress in one call.
     */
    fun update(info: Any? = null, progress: Float? = null)
    
    /**
     * Check if cancellation has been requested.
     *
     * For a throwing check, use [ensureActive].
     */
    val isCancellationRequested: Boolean
    
    /**
     * Throws [CancellationException] if the task was cancelled.
     *
     * Use [isCancellationRequested] for non-throwing checks.
     */
    @Throws(CancellationException::class)
    fun ensureActive()
}
