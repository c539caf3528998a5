/*
 * Turns a contract, a candle duration and a look-back period into emitted candles. It looks up the
 * exchange contract and maps the candle duration to a bar size. It converts the look-back period
 * to seconds or days. It then either follows a live bar subscription when no end time is given, or
 * fetches one batch ending at the adjusted end time. Each bar is turned into a Candle timed in New
 * York.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.atStartOfDayIn
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.contract.Candle
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.type.BarSize
import com.weldenor.trading.ib.tws.api.type.TimePeriod
import com.weldenor.trading.ib.tws.api.type.WhatToShow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.plus

internal suspend fun FlowCollector<Candle>.emitOHLCCandles(
    manager: TwsContractManager,
    contract: Contract,
    candleSize: Duration,
    timePeriod: Duration,
    to: Instant?,
    con: TwsConnection,
    rthOnly: Boolean
) {
    // The contract lookup runs before any bar request, so a failed lookup stops the function
    // before anything is emitted.
    val ibContract = manager.fetchContractDetails(contract)
    // Only these exact durations match, so 90.minutes throws IllegalStateException "bar size not
    // supported"; note that 30.days selects a one-month bar.
    val barSize = when (candleSize) {
        1.seconds -> BarSize._1_secs
        5.seconds -> BarSize._5_secs
        10.seconds -> BarSize._10_secs
        15.seconds -> BarSize._15_secs
        30.seconds -> BarSize._30_secs
        1.minutes -> BarSize._1_min
        2.minutes -> BarSize._2_mins
        3.minutes -> BarSize._3_mins
        5.minutes -> BarSize._5_mins
        10.minutes -> BarSize._10_mins
        15.minutes -> BarSize._15_mins
        20.minutes -> BarSize._20_mins
        30.minutes -> BarSize._30_mins
        1.hours -> BarSize._1_hour
        2.hours -> BarSize._2_hours
        3.hours -> BarSize._3_hours
        4.hours -> BarSize._4_hours
        8.hours -> BarSize._8_hours
        1.days -> BarSize._1_day
        7.days -> BarSize._1_week
        30.days -> BarSize._1_month
        else -> error("bar size not supported")
    }
    // Periods under a day go out in whole seconds and longer ones in truncated whole days, e.g. 2
    // hours becomes 7200 seconds while 36 hours becomes 1 day.
    val timeBack = if (timePeriod < 1.days) {
        TimePeriod.seconds(timePeriod.inWholeSeconds.toInt())
    } else {
        TimePeriod.days(timePeriod.inWholeDays.toInt())
    }
    // Bars of a day or longer are requested up to the start of the following New York day
    val toTwsAdjusted = if (candleSize < 1.days) {
        // Intraday sizes pass the end time through unchanged, including null.
        to
    } else {
        // A null end stays null here, so daily or longer candles with no end also take the live
        // branch.
        to?.plus(1, DateTimeUnit.DAY, newYorkTimezone)
            ?.atStartOfDayIn(newYorkTimezone)
    }
    if (toTwsAdjusted == null) {
        // With no end time this follows the subscription and keeps emitting as long as the
        // returned flow produces bars.
        con.subscribeHistoricalBars(
            ibContract,
            null,
            null,
            barSize,
            timeBack,
            rthOnly,
            WhatToShow.TRADES,
            1,
            true,
            null,
        ).collect { bar ->
            emit(
                Candle(
                    contract = contract,
                    candleSize = candleSize,
                    openTime = bar.bar.getTimestamp(newYorkTimezone),
                    closeTime = bar.bar.getTimestamp(newYorkTimezone) + candleSize,
                    open = bar.bar.open,
                    high = bar.bar.high,
                    low = bar.bar.low,
                    close = bar.bar.close,
                    volume = bar.bar.volume,
                )
            )
        }
    } else {
        // With an end time, a single historical request covers timeBack ending at toTwsAdjusted.
        val response = con.getHistoricalBars(
            ibContract,
            null,
            toTwsAdjusted,
            barSize,
            timeBack,
            rthOnly,
            WhatToShow.TRADES
        )
        // Bars are emitted in response order, and each close time is open time plus candleSize,
        // e.g. a 5-minute bar opening at 09:30 closes at 09:35.
        response.bars.forEach { bar ->
            emit(
                Candle(
                    contract = contract,
                    candleSize = candleSize,
                    openTime = bar.getTimestamp(newYorkTimezone),
                    closeTime = bar.getTimestamp(newYorkTimezone) + candleSize,
                    open = bar.open,
                    high = bar.high,
                    low = bar.low,
                    close = bar.close,
                    volume = bar.volume,
                )
            )
        }
    }
}
