/*
 * Turns a candle flow into a 0–100 index of where each close sits in its recent high–low range,
 * smooths that index with a moving average, and runs a three-stage state machine that emits a
 * directional signal. Data passes from candles through toPriceIndex, then sma, then toSignal. Each
 * operator keeps its own window or stage for each collection.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Candle
import com.weldenor.trading.common.contract.Direction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Candles whose closeAsDouble is null are skipped, so they neither enter the window nor emit.
 */
fun Flow<Candle>.toPriceIndex(period: Int = 60) = flow {
    require(period >= 1) { "period must be >= 1, was $period" }
    val window = ArrayDeque<Double>(period)
    collect { candle ->
        candle.closeAsDouble?.let { close ->
            if (window.size == period) window.removeFirst()
            window.addLast(close)
            val low = window.min()
            val high = window.max()
            val range = high - low
            // Example: with a window of 10, 20 and 15, low is 10 and high is 20, so a close of 15
            // gives 50.0. A flat window gives null instead of dividing by zero.
            val index = if (range == 0.0) null else (close - low) / range * 100.0
            emit(PriceIndex(candle.end, index))
        }
    }
}

fun Flow<PriceIndex>.sma(period: Int) = flow {
    require(period >= 1) { "period must be >= 1, was $period" }
    val window = ArrayDeque<Double?>(period)
    collect { priceIndex ->
        if (window.size == period) window.removeFirst()
        window.addLast(priceIndex.value)
        // Nulls still take window slots, so the average covers only the non-null values among the
        // last period entries. An all-null window gives null.
        val values = window.filterNotNull()
        val avg = if (values.isEmpty()) null else values.average()
        emit(PriceIndex(priceIndex.timestamp, avg))
    }
}

fun Flow<PriceIndex>.toSignal(
    direction: Direction,
    onStage: (Int, PriceIndex) -> Unit = { _, _ -> },
    longThreshold1: Double = 50.0,
    longThreshold2: Double = 8.0,
    longThreshold3: Double = 20.0,
    shortThreshold1: Double = 50.0,
    shortThreshold2: Double = 92.0,
    shortThreshold3: Double = 80.0,
) = flow {
    var stage = 0

    // Stage 0 -> 1 on threshold 1, 1 -> 2 on threshold 2; at stage 2, threshold 3 emits a signal and resets to 0.
    collect { priceIndex ->
        val value = priceIndex.value ?: return@collect
        val currentStage = when (direction) {
            Direction.LONG -> {
                // Checks run from stage 2 down, so one value advances at most one stage. For LONG,
                // 55 gives stage 1, 5 gives stage 2, and 25 emits a signal and returns to 0.
                if (stage == 2 && value >= longThreshold3) {
                    emit(PriceSignal(priceIndex.timestamp, Direction.LONG))
                    0
                } else if (stage == 1 && value <= longThreshold2) {
                    2
                } else if (stage == 0 && value >= longThreshold1) {
                    1
                } else {
                    stage
                }
            }

            Direction.SHORT -> {
                if (stage == 2 && value <= shortThreshold3) {
                    emit(PriceSignal(priceIndex.timestamp, Direction.SHORT))
                    0
                } else if (stage == 1 && value >= shortThreshold2) {
                    2
                } else if (stage == 0 && value <= shortThreshold1) {
                    1
                } else {
                    stage
                }
            }
        }

        // onStage fires only on a change, including the reset to 0 after a signal.
        if (currentStage != stage) {
            stage = currentStage
            onStage(stage, priceIndex)
        }
    }
}
