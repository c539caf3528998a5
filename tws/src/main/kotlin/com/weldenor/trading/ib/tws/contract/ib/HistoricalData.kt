package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.type.Bar
import com.weldenor.trading.ib.tws.api.type.BarSize
import com.weldenor.trading.ib.tws.api.type.TimePeriod
import com.weldenor.trading.ib.tws.api.type.WhatToShow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Trade bars of [candleSize] for the [timePeriod] before [to] (null: up to now), one request.
 * Only the bar sizes TWS offers are accepted; the span goes in seconds below a day, else in whole
 * days. Bars of a day or longer are requested up to the start of the next New York day.
 */
internal suspend fun TwsConnection.historicalData(
    contract: IContract,
    candleSize: Duration,
    timePeriod: Duration,
    to: Instant?,
    rthOnly: Boolean,
): List<Bar> {
    // The lookup is by exact duration. 60.seconds equals 1.minutes and is found, but 45.seconds
    // throws.
    val barSize = BAR_SIZES[candleSize] ?: error("bar size not supported: $candleSize")
    // Spans under a day go in seconds, for example 90 minutes becomes 5400 seconds. From a day on
    // they go in whole days, truncated, so 36 hours becomes 1 day.
    val timeBack = if (timePeriod < 1.days) TimePeriod.seconds(timePeriod.inWholeSeconds.toInt())
    else TimePeriod.days(timePeriod.inWholeDays.toInt())
    // Null stays null. Bars under a day keep the given instant. Daily and longer bars end at the
    // next New York midnight, so 15:00 New York time becomes 00:00 of the following day.
    val end = if (to == null || candleSize < 1.days) to
    else to.toLocalDateTime(newYorkTimezone).date.plus(1, DateTimeUnit.DAY).atStartOfDayIn(newYorkTimezone)
    return getHistoricalBars(
        contract = contract,
        endDateTime = end,
        barSize = barSize,
        duration = timeBack,
        useRegularTradingHours = rthOnly,
        whatToShow = WhatToShow.TRADES,
    ).bars
}

/**
 * 7 days stands for a week and 30 days for a month; no other multi-day size is accepted.
 */
private val BAR_SIZES: Map<Duration, BarSize> = mapOf(
    1.seconds to BarSize._1_secs, 5.seconds to BarSize._5_secs, 10.seconds to BarSize._10_secs,
    15.seconds to BarSize._15_secs, 30.seconds to BarSize._30_secs,
    1.minutes to BarSize._1_min, 2.minutes to BarSize._2_mins, 3.minutes to BarSize._3_mins,
    5.minutes to BarSize._5_mins, 10.minutes to BarSize._10_mins, 15.minutes to BarSize._15_mins,
    20.minutes to BarSize._20_mins, 30.minutes to BarSize._30_mins,
    1.hours to BarSize._1_hour, 2.hours to BarSize._2_hours, 3.hours to BarSize._3_hours,
    4.hours to BarSize._4_hours, 8.hours to BarSize._8_hours,
    1.days to BarSize._1_day, 7.days to BarSize._1_week, 30.days to BarSize._1_month,
)
