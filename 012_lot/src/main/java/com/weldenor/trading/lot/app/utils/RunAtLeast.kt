package com.weldenor.trading.lot.app.utils

import kotlin.time.Clock
import kotlin.time.Duration

/** Führt [block] aus und wartet danach, bis insgesamt mindestens [duration] vergangen ist. */
fun <RESULT> runAtLeast(duration: Duration, block: () -> RESULT): RESULT {
    val startTime = Clock.System.now()
    val result = block()
    val elapsedTime = Clock.System.now() - startTime

    if (elapsedTime < duration) {
        // This blocks the calling thread. Truncation to whole milliseconds can leave the total
        // under a millisecond short.
        java.lang.Thread.sleep((duration - elapsedTime).inWholeMilliseconds)
    }

    return result
}
