/*
 * Resolves a connection's market and runs the MMS signal loop. After the day's SPXW chain of one
 * right is loaded into the strategy state, strike finders are launched as child coroutines, SPX
 * 15-second bars are turned into a smoothed price index and stage signals, and these pass
 * time-window, zone and freshness filters before an entry collector receives them until the end
 * time. Mutable cells link the stages: the bar flow writes the last close that the zone filter is
 * given, and the collector's traded count bounds the flow. The finders are cancelled on every exit
 * from the signal phase.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.CandleSize
import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.ConnectionKey
import com.weldenor.trading.common.desk.Connections
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.toLocalTime
import com.weldenor.trading.common.today
import com.weldenor.trading.lot.business.strategy.state.MmsMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

/** The market of the connection [key], once that connection offers one. */
internal suspend fun Connections.market(key: String): Market =
    markets.map { it[ConnectionKey(key)] }.filterNotNull().first()

/**
 * The MMS run after its input checks: loads today's SPXW chain of [right], follows the short strike (and, with a
 * long target, the long strike) towards its target price, turns the SPX 15-second bars into the smoothed price
 * index and enters every two-stage signal that comes inside the NY window [startTime]..[endTime] while the SPX
 * close lies in the zone [zoneStart]..[zoneEnd], at most [maxSignals] times, until [endTime].
 */
internal suspend fun MMSStrategy.runSignals(
    connections: Connections,
    marketKey: String,
    account: String,
    desks: StateFlow<Map<AccountKey, Desk>>,
    transmit: Boolean,
    quantity: Int,
    direction: Direction,
    right: Right,
    targetPriceLong: Double?,
    maxDeviationLong: Double?,
    targetPriceShort: Double,
    maxDeviationShort: Double,
    tpShort: Double?,
    slShort: Double?,
    zoneStart: Double,
    zoneEnd: Double,
    startTime: LocalTime,
    endTime: LocalTime,
    maxSignals: Int?,
    priceIndexConfig: PriceIndexConfig,
): Unit = coroutineScope {
    // Suspends as long as the connection has no market in the map, with no timeout of its own.
    val market = connections.market(marketKey)

    state.update { it.copy(message = StrategyMessage.LoadingOptionChain) }
    val catalog = market.catalog
    // A missing catalog yields an empty list through orEmpty, so it ends the run the same way as
    // an empty chain; the options are kept in ascending strike order.
    val options = catalog
        ?.searchOptions(Index.SPX, today(newYorkTimezone), right = right, tradingClass = "SPXW")
        ?.sortedBy { it.strike }
        .orEmpty()
    // Returns before any finder is launched, leaving the status at Error; returning from
    // coroutineScope ends the whole run.
    if (options.isEmpty()) {
        MMSStrategy.logger.warn { "MMS: abgebrochen — keine 0DTE-SPXW-$right-Optionen für ${today(newYorkTimezone)}" }
        state.update { it.copy(status = StrategyStatus.Error, message = MmsMessage.NoZeroDteOptions) }
        return@coroutineScope
    }
    // The long leg is followed only when both its target and deviation are given; either one alone
    // is ignored.
    val longRequested = targetPriceLong != null && maxDeviationLong != null
    state.update {
        // Only the list of the requested right is stored, and the other side is cleared to empty.
        it.copy(
            puts = if (right == Right.PUT) options else emptyList(),
            calls = if (right == Right.CALL) options else emptyList(),
            longTargetRequested = longRequested,
        )
    }

    // The strikes are followed for the whole run, so an entry always finds the current best ones in the state.
    val shortFinder = launch {
        runStrikeFinder(market, MMSStrategy.StrikeLeg.SHORT, right, options, targetPriceShort, maxDeviationShort)
    }
    // Null when no long target was requested, which the finally block allows for with a safe call.
    val longFinder = if (longRequested) {
        launch { RunLongStrikeFinder(this@runSignals, market, right, options, targetPriceLong, maxDeviationLong).execute() }
    } else null

    try {
        val today = today(newYorkTimezone)
        // Time left until today's end time in New York; with an end time of 15:00 and now at 14:30
        // NY this is 30 minutes.
        val remaining = today.atTime(endTime).toInstant(newYorkTimezone) - now()
        // Already past the end: the run returns without collecting, and the finally block still
        // cancels the finders.
        if (remaining.isNegative()) {
            MMSStrategy.logger.info { "MMS: Endzeit $endTime NY bereits überschritten — kein Warten auf Signal" }
            return@coroutineScope
        }
        val long = direction == Direction.LONG
        state.update { it.copy(message = MmsMessage.WaitingForSignal(long, zoneStart, zoneEnd)) }
        MMSStrategy.logger.info { "MMS: warte auf PI-Signal bis $endTime NY (noch $remaining)" }

        // Ref cells act as shared mutable variables: lastClose is written per bar and handed to
        // the zone filter, while signalsTraded is read by takeWhile and handed to the collector.
        val lastClose = Ref.ObjectRef<Double?>()
        val entering = Ref.BooleanRef()
        val signalsTraded = Ref.IntRef()
        // Reversed bounds are accepted: zoneStart 5010 and zoneEnd 4990 give 4990..5010.
        val zoneRange = minOf(zoneStart, zoneEnd)..maxOf(zoneStart, zoneEnd)
        val updatePriceIndex = UpdatePriceIndex(this@runSignals)

        val signals = market.prices
            .candleFlow(Index.SPX, CandleSize.S15, today.atStartOfDayIn(newYorkTimezone), rthOnly = true)
            .onEach { bar ->
                bar.closeAsDouble?.let { lastClose.element = it }
                // A bar without a close keeps the previous SPX price.
                state.update { it.copy(spxPrice = bar.close ?: it.spxPrice) }
            }
            .toPriceIndex(priceIndexConfig.piPeriod)
            .sma(priceIndexConfig.smaPeriod)
            .onEach { updatePriceIndex.update(it) }
            .toSignal(
                direction,
                onStage = { stage, pi ->
                    state.update {
                        // Stages 1 and 2 show the stage with the index time in New York; any other
                        // stage falls back to the waiting message.
                        it.copy(
                            message = if (stage in 1..2) {
                                MmsMessage.SignalStage(long, stage, pi.timestamp.toLocalTime(newYorkTimezone).toString())
                            } else {
                                MmsMessage.WaitingForSignal(long, zoneStart, zoneEnd)
                            },
                        )
                    }
                },
                longThreshold1 = priceIndexConfig.longThreshold1,
                longThreshold2 = priceIndexConfig.longThreshold2,
                longThreshold3 = priceIndexConfig.longThreshold3,
                shortThreshold1 = priceIndexConfig.shortThreshold1,
                shortThreshold2 = priceIndexConfig.shortThreshold2,
                shortThreshold3 = priceIndexConfig.shortThreshold3,
            )
        // The time window filters first, then the zone, then freshness. takeWhile is checked as
        // each signal arrives, so with maxSignals 2 the flow ends at the first signal after the
        // second entry; null means no limit.
        val accepted = FreshnessFilterFlow(ZoneFilterFlow(TimeWindowFilterFlow(signals, startTime, endTime), lastClose, zoneRange))
            .takeWhile { maxSignals == null || signalsTraded.element < maxSignals }

        // Null only when the end time is reached; a flow ended by takeWhile completes normally and
        // logs nothing.
        val result = withTimeoutOrNull(remaining) {
            accepted.collect(
                EntrySignalCollector(
                    entering, desks, account, this@runSignals, market, transmit, quantity,
                    targetPriceLong, maxDeviationLong, targetPriceShort, maxDeviationShort, tpShort, slShort,
                    signalsTraded,
                )
            )
        }
        if (result == null) {
            MMSStrategy.logger.info { "MMS: Endzeit $endTime NY erreicht — kein handelbares Signal" }
        }
    } finally {
        // Runs on timeout, early return, cancellation or failure, so the finders never outlive the
        // signal phase.
        shortFinder.cancel()
        longFinder?.cancel()
    }
}
