package com.weldenor.trading.lot.app.view.trades

import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * Trade days are taken in **New York** time, so the day-scoped views anchor on
 * `todayIn(America/New_York)` regardless of the user's local time zone.
 */
private val newYork: TimeZone = TimeZone.of("America/New_York")

/**
 * Every call reads the system clock afresh, so no date is cached here.
 */
internal fun nyToday(): LocalDate = Clock.System.todayIn(newYork)

/**
 * Emits the current New-York-time calendar date on every change, waking once a minute.
 *
 * The minute tick lets consumers that switch on the date pick up the day change; repeated
 * equal dates are dropped by `distinctUntilChanged`.
 */
internal fun nyTodayFlow(): Flow<LocalDate> = flow {
    // The current date is emitted before the first delay, so collectors get a value at once. The
    // day change may show up to a minute late.
    while (true) emit(nyToday()).also { delay(1.minutes) }
}.distinctUntilChanged()
