package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.common.contract.OHLCV
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

fun Flow<OHLCV>.toPriceIndex(period: Int = 60): Flow<PriceIndex> = flow {
    require(period >= 1) { "period must be >= 1, was $period" }
    val window = ArrayDeque<Double>(period)
    collect { bar ->
        val current = bar.closeAsDouble ?: return@collect
        if (window.size == period) window.removeFirst()
        window.addLast(current)
        val lowest = window.min()
        val highest = window.max()
        val range = highest - lowest
        // A flat window (highest == lowest) gives null rather than dividing by zero. Otherwise the
        // value is 0..100, e.g. low 10, high 20, close 15 gives 50.
        val value = if (range == 0.0) null else (current - lowest) / range * 100.0
        emit(PriceIndex(bar.start, value))
    }
}

fun Flow<PriceIndex>.sma(period: Int): Flow<PriceIndex> = flow {
    require(period >= 1) { "period must be >= 1, was $period" }
    val window = ArrayDeque<Double?>(period)
    collect { pi ->
        if (window.size == period) window.removeFirst()
        window.addLast(pi.value)
        // Null values still take a slot in the window but are left out of the average. A window of
        // only nulls yields null.
        val avg = window.filterNotNull().takeIf { it.isNotEmpty() }?.average()
        emit(PriceIndex(pi.timestamp, avg))
    }
}

/**
 * 2-stage Vanna strategy signal generator, parameterised on direction.
 *
 * The [onStage] callback is fired on every stage transition (including resets
 * back to 0) so callers can visualise the state machine.
 *
 * **LONG** (buy the dip, sell the rip):
 *   Stage 0 → 1 : IND >= longThreshold1 (50)  — price high enough to set up
 *   Stage 1 → 2 : IND <= longThreshold2 ( 8)  — oversold dip reached
 *   Stage 2 → fire BUY
 *
 * **SHORT** (sell the rip, buy the dip):
 *   Stage 0 → 1 : IND <= shortThreshold1 (50) — price low enough to set up
 *   Stage 1 → 2 : IND >= shortThreshold2 (92) — overbought rip reached
 *   Stage 2 → fire SELL
 */
fun Flow<PriceIndex>.toSignal(
    direction: Direction,
    onStage: (Int) -> Unit = {},
    longThreshold1: Double = 50.0,
    longThreshold2: Double = 8.0,
    longThreshold3: Double = 20.0,
    shortThreshold1: Double = 50.0,
    shortThreshold2: Double = 92.0,
    shortThreshold3: Double = 80.0,
): Flow<PriceSignal> = flow {
    var stage = 0
    collect { pi ->
        val v = pi.value ?: return@collect
        val newStage = when (direction) {
            Direction.LONG -> when {
                // Stage 2 fires only once the value climbs back to longThreshold3, then resets to
                // 0. The when checks one stage per bar, so a single bar advances at most one
                // stage.
                stage == 2 && v >= longThreshold3 ->
                    emit(PriceSignal(pi.timestamp, Direction.LONG)).let { 0 }
                stage == 1 && v <= longThreshold2 -> 2
                stage == 0 && v >= longThreshold1 -> 1
                else -> stage
            }

            Direction.SHORT -> when {
                stage == 2 && v <= shortThreshold3 ->
                    emit(PriceSignal(pi.timestamp, Direction.SHORT)).let { 0 }
                stage == 1 && v >= shortThreshold2 -> 2
                stage == 0 && v <= shortThreshold1 -> 1
                else -> stage
            }
        }
        // onStage runs only on a real change, including the reset to 0 after a signal.
        if (newStage != stage) {
            stage = newStage
            onStage(stage)
        }
    }
}
