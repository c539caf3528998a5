package com.weldenor.trading.ib.tws.contract.cache

import com.weldenor.trading.common.now
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs a background loop that refreshes cache entries.
 *
 * Whenever [TwsCache.nextRefreshAt] reports that a refresh is due, the loop
 * calls [TwsCache.refreshOne] once and then waits for as long as that refresh
 * took (at most 3 seconds) before checking again.
 */
class CacheRefresher(
    /**
     * The cache to refresh
     **/
    private val cache: TwsCache<*,*>,
    /**
     * The [CoroutineScope] in which the loop will run
     */
    private val scope: CoroutineScope
) {

    /** The outer job for the loop - null when not started, non-null when running */
    private var job: Job? = null

    /** Starts the refresher loop */
    fun start() {
        // A second start() while a job exists is a no-op, so only one loop ever runs per
        // refresher.
        if (job != null) return
        job = scope.launch(Dispatchers.Default) {
            // Initial delay before the loop starts touching the cache.
            delay(5.seconds)
            runLoop()
        }
    }

    /** Stops the refresher loop */
    suspend fun stop() {
        // Waits for the loop to finish before clearing job, so a following start() cannot overlap
        // a still-running loop.
        job?.cancelAndJoin()
        job = null
    }

    /**
     * Continuously loops while the job is still active;
     * While running, we either refresh an entry (and then delay for the
     * recommended amount of time) or just delay a short amount of time
     * until it is time to refresh an entry
     *
     * If anything bad happens, we log, delay, and go back for another round
     */
    private suspend fun runLoop() {
        val tick = 1.seconds

        // The loop will continue to run as long as the outer job exists
        // and isn't cancelled.
        while (job?.isActive == true) {
            try {
                // Peek at when the next refresh is due. If it is not due yet,
                // sleep one tick and check again; otherwise do exactly one refresh.
                val nextAt = cache.nextRefreshAt()
                // A null nextAt means nothing is scheduled, so the loop just ticks; a due time
                // equal to now counts as due.
                if (nextAt != null && nextAt <= now()) {
                    val startTime = TimeSource.Monotonic.markNow()
                    cache.refreshOne()
                    val elapsed = startTime.elapsedNow()
                    // The pause equals the refresh's own duration, capped: a 1.2 s refresh waits
                    // 1.2 s, an 8 s refresh waits 3 s.
                    delay(minOf(elapsed, 3.seconds)) // spread out refreshes, while not going beyond 3 seconds
                } else {
                    delay(tick)
                }
            } catch (ce: java.util.concurrent.CancellationException) {
                // Rethrow to allow the coroutine to be properly cancelled
                throw ce
            } catch (t: Exception) {
                // Keep the loop alive even if a single refresh blows up.
                // Cancellation rethrown above -- everything else we log.
                logger.error(t) {
                    "CacheRefresher error in runLoop - Exception type: ${t::class.qualifiedName}, message: ${t.message}"
                }
                // Backing off after a failure keeps a persistently failing refresh from spinning
                // and flooding the log.
                delay(5.seconds)
            }
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
