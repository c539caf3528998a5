/*
 * Limits sends to a configurable number per sliding one-second window and queues callers so HIGH
 * priority always goes before NORMAL, each priority in FIFO order. Callers suspend in acquire
 * until they head their queue and the window has a free slot. All shared state (timestamps and
 * both queues) is read and changed only under the mutex. A waiter wakes either when another caller
 * completes its signal or when a timeout expires, based on when enough timestamps leave the
 * window.
 */
package com.weldenor.trading.ib.tws.api

import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class TwsRateLimiter(
    val maxRequestsPerSecond: Int = DEFAULT_MAX_REQUESTS_PER_SECOND,
    private val nowNanos: () -> Long = System::nanoTime,
    private val onRateLimitReached: (configuredMaximum: Int, delayMillis: Long) -> Unit =
        { configuredMaximum, delayMillis ->
            logger.debug { "TWS-Request-Limit erreicht (konfiguriert: $configuredMaximum req/s) – warte ${delayMillis}ms" }
        },
) {
    private val mutex = Mutex()
    // Send times in nanoseconds, oldest first, because they are appended under the mutex from a
    // clock that should not go backwards.
    private val requestTimestamps = ArrayDeque<Long>()
    private val waitingHigh = ArrayDeque<Waiter>()
    private val waitingNormal = ArrayDeque<Waiter>()

    init {
        // A zero limit would mean no caller could ever acquire.
        require(maxRequestsPerSecond > 0) {
            "maxRequestsPerSecond must be > 0"
        }
    }

    suspend fun acquire(priority: SendPriority = SendPriority.NORMAL) {
        val waiter = Waiter()

        mutex.withLock {
            queueFor(priority).addLast(waiter)
        }

        var logged = false
        try {
            while (true) {
                var acquired = false
                val waitMillis = mutex.withLock {
                    val nowNanos = nowNanos()
                    evictExpired(nowNanos)

                    // Only the head of the queue may take a slot, so no later waiter can overtake
                    // it.
                    if (isNext(waiter, priority) && requestTimestamps.size < maxRequestsPerSecond) {
                        queueFor(priority).removeFirst()
                        requestTimestamps.addLast(nowNanos)
                        acquired = true
                        // When room is still left, the next waiter is woken now instead of waiting
                        // for its timeout.
                        if (requestTimestamps.size < maxRequestsPerSecond) {
                            wakeNext()
                        }
                        0L
                    } else {
                        // Replaces a signal that was already completed so the next await suspends
                        // again instead of returning at once.
                        if (waiter.signal.isCompleted) {
                            waiter.signal = CompletableDeferred()
                        }
                        val ahead = waitersAhead(waiter, priority)
                        val free = maxRequestsPerSecond - requestTimestamps.size
                        // Example: limit 2, both slots used, no waiter ahead gives 0 + 1 - 0 = 1,
                        // so the oldest timestamp must expire first.
                        val neededExpiries = ahead + 1 - free
                        if (neededExpiries > 0 && requestTimestamps.isNotEmpty()) {
                            val referenceTimestamp = requestTimestamps.getOrElse(neededExpiries - 1) {
                                requestTimestamps.last()
                            }
                            // With that timestamp at 0 ms and now at 400 ms, the delay is 1000 -
                            // 400 = 600 ms.
                            val delayNanos = WINDOW_NANOS - (nowNanos - referenceTimestamp)
                            val delayMillis = nanosToDelayMillis(delayNanos)
                            if (!logged) {
                                onRateLimitReached(maxRequestsPerSecond, delayMillis)
                                logged = true
                            }
                            delayMillis
                        } else {
                            // Polls again after 1 ms when no expiry is needed, for example while
                            // only waiting to reach the head of the queue.
                            1L
                        }
                    }
                }

                if (acquired) {
                    return
                }

                // A timeout returns null and the loop checks again either way.
                withTimeoutOrNull(waitMillis) {
                    waiter.signal.await()
                }
            }
        } catch (throwable: CancellationException) {
            // NonCancellable lets the cleanup take the lock even though the coroutine is
            // cancelled; waking the next waiter keeps it from waiting on a head that is gone.
            withContext(NonCancellable) {
                mutex.withLock {
                    queueFor(priority).remove(waiter)
                    wakeNext()
                }
            }
            throw throwable
        }
    }

    private fun queueFor(priority: SendPriority): ArrayDeque<Waiter> = when (priority) {
        SendPriority.HIGH -> waitingHigh
        SendPriority.NORMAL -> waitingNormal
    }

    private fun isNext(waiter: Waiter, priority: SendPriority): Boolean = when (priority) {
        SendPriority.HIGH -> waitingHigh.firstOrNull() === waiter
        SendPriority.NORMAL -> waitingHigh.isEmpty() && waitingNormal.firstOrNull() === waiter
    }

    private fun waitersAhead(waiter: Waiter, priority: SendPriority): Int = when (priority) {
        SendPriority.HIGH -> waitingHigh.indexOf(waiter)
        // HIGH-Waiters haben strikten Vorrang und rücken jederzeit nach vorn
        SendPriority.NORMAL -> waitingHigh.size + waitingNormal.indexOf(waiter)
    }

    private fun wakeNext() {
        val next = waitingHigh.firstOrNull() ?: waitingNormal.firstOrNull()
        next?.signal?.complete(Unit)
    }

    private fun evictExpired(nowNanos: Long) {
        while (requestTimestamps.isNotEmpty() && nowNanos - requestTimestamps.first() >= WINDOW_NANOS) {
            requestTimestamps.removeFirst()
        }
    }

    private fun nanosToDelayMillis(nanos: Long): Long {
        if (nanos <= 0L) {
            return 1L
        }
        // Rounds up to whole milliseconds, at least 1: 1_500_001 ns gives 2 ms.
        return maxOf(1L, (nanos + NANOS_PER_MILLISECOND - 1L) / NANOS_PER_MILLISECOND)
    }

    private class Waiter {
        var signal = CompletableDeferred<Unit>()
    }

    companion object {
        const val DEFAULT_MAX_REQUESTS_PER_SECOND = 50

        private const val WINDOW_NANOS = 1_000_000_000L
        private const val NANOS_PER_MILLISECOND = 1_000_000L

        private val logger = KotlinLogging.logger {}
    }
}
