/*
 * Turns a requested candle size and time window into a TWS bar request and emits the matching bars
 * as candles. It reads the contract details first, because they carry the price magnifier and are
 * passed on to the request. A null end time opens an ongoing subscription; otherwise the bars are
 * fetched once. Either way, bars outside the window are dropped and each remaining bar goes
 * through the manager's toCandle.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.atStartOfDayIn
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.contract.Candle
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.type.BarSize
import com.weldenor.trading.ib.tws.api.type.TimePeriod
import com.weldenor.trading.ib.tws.api.type.WhatToShow

import java.time.temporal.ChronoUnit

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlin.time.toJavaInstant

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filter
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.plus

internal suspend fun FlowCollector<Candle>.emitOhlcCandles(
    manager: TwsContractManager,
    contract: Contract,
    candleSize: Duration,
    from: Instant,
    to: Instant?,
    con: TwsConnection,
    rthOnly: Boolean,
) {
    val ibcontract: ContractDetailsResponse = manager.fetchContractDetails(contract)

    // A magnifier of 1 or less, or none at all, becomes null, so toCandle only gets a value above
    // 1.
    val magnifier = ibcontract.priceMagnifier?.let {
        if (it > 1) {
            it.toXBigNum()
        } else {
            null
        }
    }

    // Only these exact durations are accepted, so a value such as 45.minutes throws.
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
        else -> throw IllegalStateException("bar size not supported")
    }

    // Windows under a day are sized in seconds and longer ones in whole days, each with one unit
    // added. For example, a 30-minute window gives seconds(1801), and a 30-hour window gives
    // days(2).
    val timeBack = if (ChronoUnit.SECONDS.between(from.toJavaInstant(), (to ?: now()).toJavaInstant()) < 60 * 60 * 24
    ) {
        ChronoUnit.SECONDS.between(from.toJavaInstant(), (to ?: now()).toJavaInstant())
            .let { TimePeriod.seconds(it.toInt() + 1) }
    } else {
        ChronoUnit.DAYS.between(from.toJavaInstant(), (to ?: now()).toJavaInstant())
            .let { TimePeriod.days(it.toInt() + 1) }
    }

    // Daily and longer bars are aligned to whole New York trading days.
    val fromTwsAdjusted = if (candleSize < 1.days) {
        from
    } else {
        from.atStartOfDayIn(newYorkTimezone)
    }

    val toTwsAdjusted = if (candleSize < 1.days) {
        to
    } else {
        // The end moves to midnight after the given New York day, so the half-open filter below
        // still keeps that final day's bar.
        to?.plus(1, DateTimeUnit.DAY, newYorkTimezone)?.atStartOfDayIn(newYorkTimezone)
    }

    val show = WhatToShow.TRADES

    // This value is only null when `to` was null, since plus keeps any non-null end.
    if (toTwsAdjusted == null) {
        val flow = con.subscribeHistoricalBars(
            ibcontract,
            null,
            null,
            barSize,
            timeBack,
            rthOnly,
            show,
            1,
            true,
            null,
        ).filter {
            // now() is read again for each bar, so a bar stamped at or after the current moment is
            // dropped.
            it.getTimestamp(newYorkTimezone) in fromTwsAdjusted..<now()
        }

        flow.collect { bar ->
            emit(manager.toCandle(bar, contract, candleSize, magnifier))
        }

    } else {
        con.getHistoricalBars(
            ibcontract,
            null,
            toTwsAdjusted,
            barSize,
            timeBack,
            rthOnly,
            show,
        ).bars
            .filter {
                // The lookback is rounded up, so bars from before `from` can come back, and this
                // filter removes them.
                it.getTimestamp(newYorkTimezone) in fromTwsAdjusted..<toTwsAdjusted
            }
            .forEach { bar ->
                val candle = manager.toCandle(bar, contract, candleSize, magnifier)
                emit(candle)
            }
    }
}
