/*
 * Builds heart-rate, rolling RMSSD and stress-score series, plus summary statistics, for one
 * recording over a time window that ends at endMillis. calculate walks the batches in order and
 * feeds each timestamped sample through shared mutable state: an RR filter, a 30-second deque of
 * squared successive differences and a 30-second quality window. Segment counters go up whenever
 * continuity breaks, so points with different segment numbers belong to separate runs. Samples
 * before the window still warm up the rolling state, but only visible samples reach the output
 * lists and statistics.
 */
package com.weldenor.trading.lot.app.view.daytrading

import com.weldenor.trading.lot.relayclient.HeartRateSample
import com.weldenor.trading.lot.relayclient.desktop.HeartRateRecordingBatch
import kotlin.math.abs
import kotlin.math.sqrt

internal object HeartRateSeriesCalculator {
    /**
     * A squared difference or quality observation is evicted once it is older than the current
     * sample's timestamp minus this value.
     */
    const val HRV_WINDOW_MILLIS = 30_000L

    /**
     * A gap of 9,999 ms between timestamped samples keeps continuity, while 10,000 ms resets every
     * series.
     */
    const val GAP_MILLIS = 10_000L

    fun calculate(
        batches: List<HeartRateRecordingBatch>,
        recordingId: String?,
        window: HeartRateWindow,
        endMillis: Long,
    ): HeartRateSeries {
        // Each difference is keyed by the timestamp of the earlier interval of its pair, and that
        // timestamp drives both eviction and visibility.
        data class Difference(val from: Long, val squared: Double)

        data class Observation(val at: Long, val accepted: Boolean)

        // Samples in [start, endMillis] are visible; for example, an end of 100,000 with a 60,000
        // ms window gives a start of 40,000.
        val start = endMillis - window.millis
        val heartRate = mutableListOf<HeartRatePoint>()
        val rmssd = mutableListOf<HeartRatePoint>()
        val stress = mutableListOf<HeartRatePoint>()
        val filter = HrvCalculation.Filter()
        var packetCount = 0
        var rrCount = 0
        var excludedCount = 0
        var rrSum = 0.0
        var squaredSum = 0.0
        var differenceCount = 0
        var fiftyMsCount = 0
        var previousRr: Double? = null
        var previousRrMeasuredAt = 0L
        var subscriptionId: String? = null
        var previousAccepted: Long? = null
        // mean and m2 hold Welford state over visible accepted intervals.
        var mean = 0.0
        var m2 = 0.0
        var hrSegment = 0
        var rrSegment = 0
        var scoreSegment = 0
        val window30 = ArrayDeque<Difference>()
        val qualityWindow = ArrayDeque<Observation>()
        var acceptedInWindow = 0
        var rejectedInWindow = 0
        var windowNumerator = 0.0

        // Starts a new RR segment and forgets all rolling HRV state.
        fun resetRr() {
            previousRr = null
            window30.clear()
            windowNumerator = 0.0
            rrSegment += 1
            scoreSegment += 1
            filter.clear()
            qualityWindow.clear()
            acceptedInWindow = 0
            rejectedInWindow = 0
        }

        // Unlike resetRr, this also breaks the heart-rate line.
        fun resetAll() {
            hrSegment += 1
            resetRr()
        }

        fun rememberQuality(timestamp: Long, accepted: Boolean) {
            qualityWindow.addLast(Observation(timestamp, accepted))
            if (accepted) acceptedInWindow += 1 else rejectedInWindow += 1
        }

        batches.forEach { batch ->
            if (recordingId == null || batch.recordingId != recordingId) return@forEach
            // A first batch with a non-null subscriptionId also triggers this reset, because the
            // tracked id starts as null.
            if (batch.subscriptionId != subscriptionId) {
                resetAll()
                // Clearing previousAccepted stops the gap check from comparing across
                // subscriptions.
                previousAccepted = null
                subscriptionId = batch.subscriptionId
            }
            batch.samples.forEach { sample ->
                val timestamp = sample.measuredAtMillis ?: return@forEach
                if (timestamp > endMillis) return@forEach
                val visible = timestamp >= start
                if (visible) packetCount += 1
                // Out-of-order packets or a pause in the stream break every series.
                previousAccepted?.let { previous ->
                    if (timestamp < previous || timestamp - previous >= GAP_MILLIS) resetAll()
                }
                // This runs before the contact check, so gaps are measured between all timestamped
                // samples, not only accepted ones.
                previousAccepted = timestamp
                val bpm = sample.bpm
                // A null sensorContact counts as contact; the RR intervals of an invalid sample
                // are counted as excluded when visible.
                if (sample.sensorContact == false || bpm == null || bpm <= 0) {
                    if (visible) excludedCount += sample.rrIntervalsMillis.size
                    resetAll()
                    return@forEach
                }
                if (visible) heartRate += HeartRatePoint(timestamp, bpm.toDouble(), hrSegment)
                // The heart-rate point is kept, but the RR chain restarts.
                if (sample.rrIntervalsMillis.isEmpty()) {
                    resetRr()
                    return@forEach
                }
                sample.rrIntervalsMillis.forEach { raw ->
                    val rr = raw.toDouble()
                    val accepted = filter.accept(rr)
                    // The filter is not cleared here, but the chain breaks, so the next accepted
                    // interval does not pair with the one before the rejection.
                    if (!accepted) {
                        if (visible) excludedCount += 1
                        rememberQuality(timestamp, false)
                        previousRr = null
                        rrSegment += 1
                        scoreSegment += 1
                        return@forEach
                    }
                    rememberQuality(timestamp, true)
                    if (visible) {
                        rrSum += rr
                        rrCount += 1
                        // Running mean and sum of squared deviations for SDNN.
                        val delta = rr - mean
                        mean += delta / rrCount
                        m2 += delta * (rr - mean)
                    }
                    previousRr?.let { previous ->
                        val squaredDifference = (rr - previous) * (rr - previous)
                        window30 += Difference(previousRrMeasuredAt, squaredDifference)
                        windowNumerator += squaredDifference
                        // A difference counts toward the overall figures only when the earlier
                        // interval's sample is also visible.
                        if (visible && previousRrMeasuredAt >= start) {
                            squaredSum += squaredDifference
                            differenceCount += 1
                            if (abs(rr - previous) > 50.0) fiftyMsCount += 1
                        }
                    }
                    previousRr = rr
                    previousRrMeasuredAt = timestamp
                }
                while (window30.isNotEmpty() && window30.first().from < timestamp - HRV_WINDOW_MILLIS) {
                    windowNumerator -= window30.removeFirst().squared
                }
                while (qualityWindow.isNotEmpty() && qualityWindow.first().at < timestamp - HRV_WINDOW_MILLIS) {
                    val removed = qualityWindow.removeFirst()
                    if (removed.accepted) acceptedInWindow -= 1 else rejectedInWindow -= 1
                }
                if (visible && window30.isNotEmpty()) {
                    // The coercion absorbs small negative drift from repeated subtraction; squared
                    // differences of 400 and 100 give sqrt(250) ≈ 15.8.
                    val value = sqrt(windowNumerator.coerceAtLeast(0.0) / window30.size)
                    rmssd += HeartRatePoint(timestamp, value, rrSegment)
                    val score = HrvCalculation.score(value)
                    // A stress point needs a score, at least five accepted intervals in the window
                    // and non-BAD quality; failing any of these splits the stress line.
                    if (score != null &&
                        acceptedInWindow >= 5 &&
                        HrvCalculation.quality(acceptedInWindow, rejectedInWindow) != HrvSignalQuality.BAD
                    ) {
                        stress += HeartRatePoint(timestamp, score.toDouble(), scoreSegment)
                    } else {
                        scoreSegment += 1
                    }
                }
            }
        }
        // The overall RMSSD uses only visible differences, independent of the 30-second window.
        val overallRmssd = if (differenceCount > 0) sqrt(squaredSum / differenceCount) else null
        val quality = HrvCalculation.quality(rrCount, excludedCount)
        val statistics =
            HeartRateStatistics(
                packetCount = packetCount,
                heartRateCount = heartRate.size,
                meanBpm = heartRate.takeIf { it.isNotEmpty() }?.map { it.value }?.average(),
                minBpm = heartRate.minOfOrNull { it.value },
                maxBpm = heartRate.maxOfOrNull { it.value },
                rmssdMillis = overallRmssd,
                meanRrMillis = if (rrCount > 0) rrSum / rrCount else null,
                rrCount = rrCount,
                excludedRrCount = excludedCount,
                adjacentRrPairs = differenceCount,
                hrvScore = HrvCalculation.score(overallRmssd).takeIf { quality != HrvSignalQuality.BAD },
                signalQuality = quality,
                sdnnMillis = if (rrCount >= 2) sqrt(m2.coerceAtLeast(0.0) / rrCount) else null,
                pnn50 = if (differenceCount > 0) 100.0 * fiftyMsCount / differenceCount else null,
            )
        return HeartRateSeries(start, endMillis, heartRate, rmssd, statistics, stress)
    }
}
