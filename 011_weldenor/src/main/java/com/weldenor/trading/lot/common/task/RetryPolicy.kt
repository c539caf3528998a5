package com.weldenor.trading.lot.common.task

import kotlin.time.Duration

/**
 * Retry policy for failed tasks.
 */
sealed interface RetryPolicy {
    /**
     * Counts the first run as well, so None uses 1: a single execution with no retry.
     */
    val maxAttempts: Int
    
    /**
     * No retries.
     */
    data object None : RetryPolicy {
        /**
         * One attempt means the task runs once and a failure is final.
         */
        override val maxAttempts: Int = 1
    }
    
    /**
     * Fixed delay between retries.
     */
    data class Fixed(
        override val maxAttempts: Int,
        val delay: Duration
    ) : RetryPolicy
    
    /**
     * Exponential backoff between retries.
     *
     * @property maxAttempts Maximum retry attempts.
     * @property initialDelay Initial delay before first retry.
     * @property maxDelay Maximum delay between retries.
     * @property multiplier Exponential factor (default: 2.0).
     */
    data class Exponential(
        override val maxAttempts: Int,
        val initialDelay: Duration,
        val maxDelay: Duration,
        val multiplier: Double = 2.0
    ) : RetryPolicy
}
