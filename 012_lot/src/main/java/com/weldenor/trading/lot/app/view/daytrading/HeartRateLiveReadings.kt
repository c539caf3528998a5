/*
 * Streams the current HRV score once per second: session state, recording batches and a tick are
 * combined, the active recording's newest sample time is found, and a score is emitted only when
 * it changes.
 */
package com.weldenor.trading.lot.app.view.daytrading

import com.weldenor.trading.lot.relayclient.HeartRateSample
import com.weldenor.trading.lot.relayclient.desktop.HeartRateRecordingBatch
import com.weldenor.trading.lot.relayclient.desktop.HeartRateSessionState

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive

/**
 * Emits at once, then every second until the collector is cancelled.
 */
internal fun heartRateTicks(): Flow<Unit> = flow {
    while (currentCoroutineContext().isActive) {
        emit(Unit)
        delay(1_000)
    }
}

/**
 * Ticks re-evaluate even with no state change, so a score turns null once its packet is ten
 * seconds old.
 */
internal fun currentHrvScores(
    session: StateFlow<HeartRateSessionState>,
    recordings: StateFlow<List<HeartRateRecordingBatch>>,
    nowMillis: () -> Long,
    ticks: Flow<Unit> = heartRateTicks(),
): Flow<Int?> =
    combine(session, recordings, ticks) { state, batches, _ ->
        val now = nowMillis()
        // Stopped or bpm-less sessions yield null.
        if (!state.running || state.bpm == null) {
            return@combine null
        }
        // Null when no sample of this recording has a timestamp, which makes the score null.
        val latestMeasuredAt = batches.asSequence()
            .filter { it.recordingId == state.recordingId }
            .flatMap { it.samples.asSequence() }
            .mapNotNull { sample: HeartRateSample -> sample.measuredAtMillis }
            .maxOrNull()
        HeartRateSeriesCalculator.calculate(
            batches = batches,
            recordingId = state.recordingId,
            window = HeartRateWindow.MINUTE,
            endMillis = now,
        ).currentHrvScore(
            latestPacketAt = latestMeasuredAt,
            nowMillis = now,
        )
    }.distinctUntilChanged()
