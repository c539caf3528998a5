/*
 * Runs suspending blocks repeatedly until an outcome is accepted. The general retry captures each
 * attempt as a Result and rethrows cancellation at once. It sends the outcome to onSuccess or
 * onError, then stops when breakCondition accepts it or the retry limit is reached; otherwise it
 * counts, logs and optionally waits before the next attempt. The second retry fixes the condition
 * to plain success. rerunOnError reruns a block until it completes without throwing.
 */
package com.weldenor.trading.common

import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

suspend fun <T> retry(
    breakCondition: (Result<T>) -> Boolean,
    maxRetryCount: Int? = null,
    sleepInMillis: Duration? = null,
    onSuccess: ((T) -> Unit)? = null,
    onError: ((Throwable) -> Unit)? = null,
    block: suspend () -> T
): T {
    var count = 0

    while (true) {
        val result = runCatching {
            block.invoke()
        }
        // Cancellation is rethrown before the callbacks, so onError never sees it and the loop
        // stops.
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }

        result.exceptionOrNull()
            ?.also { onError?.invoke(it) }
            ?: onSuccess?.invoke(result.getOrThrow())

        val successful = breakCondition(result)
        // If breakCondition accepts a failure, getOrThrow throws that failure to the caller.
        if (successful) return result.getOrThrow()

        // With maxRetryCount 2, the block runs at most three times (count 0, 1, 2); null means no
        // limit.
        if (maxRetryCount != null && count == maxRetryCount) return result.getOrThrow()

        count++
        LoggerFactory.getLogger("com.ds.common.kotlin").info("$count / $maxRetryCount failed")

        // The wait only happens before another attempt, never after the last one.
        sleepInMillis?.let { delay(it) }
    }
}

suspend fun <T> retry(
    maxRetryCount: Int? = null,
    sleepInMillis: Duration? = null,
    onSuccess: ((T) -> Unit)? = null,
    onError: ((Throwable) -> Unit)? = null,
    block: suspend () -> T
): T {
    return retry(
        breakCondition = { it.isSuccess },
        maxRetryCount = maxRetryCount,
        sleepInMillis = sleepInMillis,
        onSuccess = onSuccess,
        onError = onError,
        block = block
    )
}

suspend fun rerunOnError(
    onError: ((Throwable) -> Unit)? = null,
    duration: Duration? = null,
    block: suspend CoroutineScope.() -> Unit
) {
    while (true) {
        try {
            // A fresh Job keeps failures of block from cancelling the caller
            withContext(Job()) {
                block()
            }
            return
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            onError?.invoke(t)
            duration?.let { delay(it) }
        }
    }
}
