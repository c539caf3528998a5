/*
 * Runs the waiting phase of the MMS strategy, from the checks that can end it at once to trading
 * the signals it finds. It returns straight away when the signal cap is already reached or no
 * options load. Otherwise it launches price-target monitors, sleeps until the start instant if
 * that is still ahead, and then builds the signal pipeline. That pipeline runs from SPX 5-second
 * candles through bar aggregation, price index, SMA, staged signals, time window, zone filter and
 * signal cap, and feeds the TradeCollector. Callers share the signal count, the loaded options and
 * the entering flag through Ref holders, and `done` is completed on every return path.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.CandleSize
import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.delayTo
import com.weldenor.trading.common.toLocalTime
import com.weldenor.trading.lot.business.strategy.state.MmsMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import kotlin.jvm.internal.Ref
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalTime

/**
 * Wartephase: startet die Überwachung der Zielpreise, wartet auf den Start
 * und handelt die Signale innerhalb der Zone.
 */
internal suspend fun CoroutineScope.runWaitingPhase(
    market: Market,
    maxSignals: Int?,
    signalsTraded: Ref.IntRef,
    done: CompletableDeferred<Unit>,
    targetPriceLong: Double?,
    maxDeviationLong: Double?,
    startInstant: Instant,
    strategy: MMSStrategy,
    barPeriod: Duration,
    piPeriod: Int,
    priceIndexConfig: PriceIndexConfig,
    direction: Direction,
    optionsLoaded: Ref.ObjectRef<List<Option>?>,
    coroutineScope: CoroutineScope,
    right: Right,
    targetPriceShort: Double,
    maxDeviationShort: Double,
    startTime: LocalTime,
    zoneStart: Double,
    zoneEnd: Double,
    endTime: LocalTime,
    zoneRange: ClosedFloatingPointRange<Double>,
    entering: Ref.BooleanRef,
    desks: StateFlow<Map<AccountKey, Desk>>,
    account: String,
    transmit: Boolean,
    quantity: Int,
    tpShort: Double?,
    slShort: Double?,
) {
    // The cap only applies when it is positive, and the count lives in an IntRef that outlives
    // this call. For example, with maxSignals 3 and 3 already traded, the phase ends before any
    // options load.
    if (maxSignals != null && maxSignals > 0 && signalsTraded.element >= maxSignals) {
        done.complete(Unit)
        return
    }
    var options = loadOptions(optionsLoaded, strategy, coroutineScope, right, direction, market)
    // With no options there is nothing to trade, so the phase ends early and still completes
    // `done`.
    if (options == null) {
        done.complete(Unit)
        return
    }

    // The monitors run in this scope alongside signal collection. The short target is always
    // watched, and the long target only when both of its values are given.
    launch {
        monitorShortTarget(strategy, market, right, options!!, targetPriceShort, maxDeviationShort)
    }
    if (targetPriceLong != null && maxDeviationLong != null) {
        launch {
            monitorLongTarget(strategy, market, right, options!!, targetPriceLong, maxDeviationLong)
        }
    }

    // The phase waits only when the start lies in the future. A late call goes straight on to
    // signal collection.
    if (startInstant > now()) {
        MMSStrategy.logger.info { "MMS: warte bis $startTime NY auf Start (noch ${startInstant - now()})" }
        strategy.state.update {
            it.copy(
                message = MmsMessage.WaitingForStart(
                    startTime.toString(),
                    newYorkTimezone.toString()
                )
            )
        }
        delayTo(startInstant)
    }

    strategy.state.update {
        it.copy(
            message = MmsMessage.WaitingForSignal(
                direction == Direction.LONG,
                zoneStart,
                zoneEnd
            )
        )
    }

    // The onEach after toSignal writes lastClose for each signal before it passes downstream to
    // ZoneFilterFlow, which receives this same holder.
    val lastClose = Ref.ObjectRef<Double?>()
    // Candle history starts two hours back and is limited to regular trading hours.
    val signals = market.prices.candleFlow(
        Index.SPX,
        CandleSize.S5,
        now() - 2.hours,
        rthOnly = true
    )
        .aggregateTo(barPeriod)
        .onEach { c ->
            strategy.state.update {
                // This changes only spxPrice on the current message and keeps whichever message
                // kind is shown.
                it.copy(message = it.message.copy(spxPrice = c.close))
            }
        }
        .toPriceIndex(piPeriod)
        .sma(priceIndexConfig.smaPeriod)
        .onEach { logSma(strategy, it) }
        .toSignal(
            direction, { h, pi -> handleStage(direction, zoneStart, zoneEnd, strategy, h, pi) },
            priceIndexConfig.longThreshold1,
            priceIndexConfig.longThreshold2,
            priceIndexConfig.longThreshold3,
            priceIndexConfig.shortThreshold1,
            priceIndexConfig.shortThreshold2,
            priceIndexConfig.shortThreshold3,
        ).onEach { s -> lastClose.element = s.spx.close }
        .timeRange(startTime, endTime)
        .filterValue().let { ZoneFilterFlow(it, lastClose, zoneRange) }
        .let { signals ->
            if (maxSignals != null && maxSignals > 0) {
                // Only the remaining allowance is taken. For example, with maxSignals 5 and 2
                // traded, at most 3 more signals pass, and then the flow completes.
                signals.take(maxSignals - signalsTraded.element)
            } else signals
        }
    // This call suspends until the pipeline ends, either because the cap is used up or because the
    // source ends. Only then is `done` completed.
    signals.collect(
        TradeCollector(
            entering = entering,
            desks = desks,
            account = account,
            strategy = strategy,
            market = market,
            transmit = transmit,
            quantity = quantity,
            targetPriceLong = targetPriceLong,
            maxDeviationLong = maxDeviationLong,
            targetPriceShort = targetPriceShort,
            maxDeviationShort = maxDeviationShort,
            tpShort = tpShort,
            slShort = slShort,
            signalsTraded = signalsTraded,
        )
    )
    done.complete(Unit)
}

/**
 * Stages 1 and 2 show a SignalStage with the New York time of the price index. Any other stage
 * number resets the display to WaitingForSignal with the zone bounds, and every stage is logged.
 */
private fun handleStage(
    direction: Direction,
    zoneStart: Double,
    zoneEnd: Double,
    strategy: MMSStrategy,
    stage: Int,
    priceIndex: PriceIndex
) {
    val msg: StrategyMessage = when (stage) {
        1, 2 -> MmsMessage.SignalStage(
            isLong = direction == Direction.LONG,
            stage = stage,
            timeNy = priceIndex.timestamp.toLocalTime(newYorkTimezone).toString(),
        )
        else -> MmsMessage.WaitingForSignal(
            isLong = direction == Direction.LONG,
            zoneStart = zoneStart,
            zoneEnd = zoneEnd,
        )
    }
    MMSStrategy.logger.info { "MMS: Stufe $stage erreicht (PI=${priceIndex.value}) @ ${priceIndex.timestamp.toLocalTime(newYorkTimezone)} NY" }
    strategy.state.update {
        it.copy(message = msg)
    }
}
