package com.weldenor.trading.lot.business.strategy

import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Reduces a stream to at most one emission per timestamp tick — the **latest** item at
 * the greatest timestamp seen.
 *
 * Items strictly newer than the held timestamp flush the held item and start a new one; items at
 * an equal timestamp replace the held item, and items at an older timestamp are ignored. The final
 * held item is emitted when the upstream completes.
 *
 * @param timestamp extracts the tick time from an item.
 */
internal fun <T> Flow<T>.coalesceByTimestamp(timestamp: (T) -> Instant): Flow<T> = flow {
    // Timestamp is tracked separately because a held item of nullable T could itself be null.
    var held: T? = null
    var heldTs: Instant? = null
    collect { item ->
        val ts = timestamp(item)
        // Copied to a local so the smart cast to non-null Instant works; a captured var cannot be
        // smart-cast.
        val heldMark = heldTs
        if (heldMark == null) {
            held = item
            heldTs = ts
        } else if (ts > heldMark) {
            // A new tick: flush the previous tick's terminal item, then restart the accumulator.
            held?.let { emit(it) }
            held = item
            heldTs = ts
        } else if (ts == heldMark) {
            // Same tick: keep only the later arrival as that tick's terminal item. (Older ts is ignored.)
            held = item
        }
    }
    // On empty upstream nothing is emitted; if upstream fails, the held item is dropped.
    held?.let { emit(it) }
}
