/*
 * Waits on a bar stream for a price-index signal and reports its progress through the strategy's
 * state. awaitSignal turns bars into a price index and smooths it with an SMA. It then hands the
 * result to toSignal with the six configured thresholds, whose level callback feeds updateStatus.
 * A signal is kept only if its New York time lies within the window and it is under 15 seconds
 * old. The first kept signal seen while lastClose lies in zoneRange is returned, or null if the
 * flow ends first. lastClose is only read here.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.common.contract.OHLCV
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.toLocalTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref
import kotlin.time.toDuration

/**
 * Berechnet die Price-Index-SMA aus dem Barstream, wartet bis ein Signal
 * im Fenster [[startTime], [endTime]] erkannt wird, das höchstens 15 Sekunden alt ist,
 * UND der letzte Bar-Schlusskurs innerhalb der Preiszone [zoneRange] liegt.
 */
internal suspend fun awaitSignal(
    barsFlow: Flow<OHLCV>,
    piPeriod: Int,
    priceIndexConfig: PriceIndexConfig,
    direction: Direction,
    strategy: VannaStrategy,
    signalLabel: String,
    zoneStart: Double,
    zoneEnd: Double,
    startTime: kotlinx.datetime.LocalTime,
    endTime: kotlinx.datetime.LocalTime,
    lastClose: Ref.ObjectRef<Double?>,
    zoneRange: ClosedFloatingPointRange<Double>
): PriceSignal? = barsFlow
    .toPriceIndex(piPeriod)
    .sma(priceIndexConfig.smaPeriod)
    .onEach(strategy.logPriceIndex())
    .toSignal(
        direction,
        { updateStatus(direction, signalLabel, zoneStart, zoneEnd, strategy, it) },
        priceIndexConfig.longThreshold1, priceIndexConfig.longThreshold2, priceIndexConfig.longThreshold3,
        priceIndexConfig.shortThreshold1, priceIndexConfig.shortThreshold2, priceIndexConfig.shortThreshold3
    )
    .onEach(logSignal())
    .filter { it.timestamp.toLocalTime(newYorkTimezone).let { t -> t >= startTime && t <= endTime } }
    .onEach(logFiltered())
    .onEach(logInRange())
    .filter { it.timestamp > com.weldenor.trading.common.now() - (15.toDuration(kotlin.time.DurationUnit.SECONDS)) }
    .onEach(logRecent())
    .firstOrNull { lastClose.element?.let { it in zoneRange } == true }

/**
 * Turns the stage level reported by toSignal into a status text for the strategy.
 */
private fun updateStatus(
    direction: Direction,
    signalLabel: String,
    zoneStart: Double,
    zoneEnd: Double,
    strategy: VannaStrategy,
    level: Int
) {
    // Levels 1 and 2 choose wording by direction; any other level, such as 0 or 3, falls back to
    // the waiting text with the zone bounds.
    val msg = when (level) {
        // Any direction other than LONG gets the low/recovery wording.
        1 -> if (direction == Direction.LONG)
            "$signalLabel: Stufe 1 erfüllt – Hoch erkannt, warte auf Pullback"
        else
            "$signalLabel: Stufe 1 erfüllt – Tief erkannt, warte auf Erholung"

        2 -> if (direction == Direction.LONG)
            "$signalLabel: Stufe 2 erfüllt – Pullback bestätigt, warte auf Trigger"
        else
            "$signalLabel: Stufe 2 erfüllt – Erholung bestätigt, warte auf Trigger"

        else -> "Warte auf $signalLabel in Zone $zoneStart..$zoneEnd…"
    }
    // update retries the copy if another writer changes the state concurrently, so only message is
    // replaced and other fields set meanwhile are kept.
    strategy.state.update { it.copy(message = msg) }
}
