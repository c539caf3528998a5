/*
 * Throttles a flow by dropping, not delaying, values that arrive within the duration of the last
 * emitted one.
 */
package com.weldenor.trading.lot.app.view.plot

import com.weldenor.trading.common.now
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

fun <T> Flow<T>.throttle(duration: Duration): Flow<T> = flow {
    // Seeded with now(), so values in the first duration are dropped too.
    var last: Instant = now()

    collect { value ->
        val current = now()
        if (current - last >= duration) {
            emit(value)
            last = now()
        }
    }
}
