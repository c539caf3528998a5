package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Candle
import com.weldenor.trading.common.contract.Contract
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

fun Flow<Candle>.aggregateTo(period: Duration): Flow<Candle> {
    // A positive period under one second truncates to zero seconds and is rejected by the second
    // check.
    require(period.isPositive()) { "period must be positive, was $period" }
    val periodSec = period.inWholeSeconds
    require(periodSec > 0) { "period must be at least 1 second, was $period" }

    return flow {
        var bucketStart: Instant? = null
        var partialBucket = false
        var contract: Contract? = null
        var open: XBigNum? = null
        var high: XBigNum? = null
        var low: XBigNum? = null
        var close: XBigNum? = null
        var volume: XBigNum? = null

        suspend fun emitBucket() {
            val bs = bucketStart ?: return
            val c = contract ?: return

            if (partialBucket) {
                // First candle was already mid-bucket. We cannot reconstruct the true open
                // from only the post-cut portion, so publishing would emit a broken bar.
                return
            }

            emit(
                Candle(
                    contract = c,
                    size = period,
                    start = bs,
                    end = bs + period,
                    open = open,
                    high = high,
                    low = low,
                    close = close,
                    volume = volume,
                )
            )
        }

        fun startBucket(bar: Candle, alignedStart: Instant) {
            bucketStart = alignedStart
            // A candle whose logical start differs from the target bucket start
            // entered mid-period — aggregate it, but don't publish it as a full bar
            partialBucket = bar.start != alignedStart
            contract = bar.contract
            open = bar.open
            high = bar.high
            low = bar.low
            close = bar.close
            volume = bar.volume
        }

        // Buckets align to whole multiples of the period since the epoch, so a 300-second period
        // puts a bar starting at 10:07:30 into the 10:05:00 bucket.
        collect { bar ->
            val barBucket = Instant.fromEpochSeconds(
                bar.start.epochSeconds / periodSec * periodSec,
            )

            val cur = bucketStart
            if (cur == null) {
                startBucket(bar, barBucket)
            } else if (barBucket != cur) {
                emitBucket()
                startBucket(bar, barBucket)
            } else {
                // Null fields in a bar leave the running value unchanged; open is only ever taken
                // from the bucket's first bar.
                bar.high?.let { h -> high = high?.let { maxOf(it, h) } ?: h }
                bar.low?.let { l -> low = low?.let { minOf(it, l) } ?: l }
                bar.close?.let { c -> close = c }
                bar.volume?.let { v -> volume = volume?.plus(v) ?: v }
            }

            // Publish the bucket as soon as the candle reaches its end.
            bucketStart?.let { bs ->
                if (bar.end >= bs + period) {
                    // Clearing bucketStart makes the next bar always start a fresh bucket, even if
                    // it shares the same aligned start.
                    emitBucket()
                    bucketStart = null
                }
            }
        }
        // No flush of residual bar on natural completion

        // If the `collect`/`emit` throws CancellationException, we discard residual bar
    }
}
