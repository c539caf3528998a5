/*
 * Limits call rate: each call waits until every given limit has room, then records its own
 * timestamp in a shared set and prunes old entries.
 */
package com.weldenor.trading.common

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.coroutines.delay

@OptIn(ExperimentalTime::class)
private val versuche = sortedSetOf<Instant>()

@OptIn(ExperimentalTime::class)
suspend fun throttle(limits: Array<Limit>) {
    for (limit in limits) {
        while (true) {
            // Counts attempts within the window; for example, with limit 5 per minute and five
            // recent attempts, it polls again each second.
            val last = versuche.tailSet(Clock.System.now() - limit.duration)
            if (last.size < limit.limit) {
                break
            }
            delay(1000)
        }
    }
    val now = Clock.System.now()
    versuche.add(now)
    // Drop attempts older than the longest limit window
    limits.maxOfOrNull { it.duration }?.let { maxDuration ->
        val start = now - maxDuration
        ArrayList(versuche.headSet(start)).forEach { old ->
            versuche.remove(old)
        }
    }
}
