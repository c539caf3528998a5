package com.weldenor.trading.common

import kotlin.time.Instant
import kotlinx.datetime.TimeZone

/** Time zone of the US exchanges (NYSE, CBOE), in which market hours and expirations are given. */
val newYorkTimezone: TimeZone = TimeZone.of("America/New_York")

/** Marks a branch that cannot be reached; reaching it anyway is a programming error. */
fun IMPOSSIBLE(message: String = "impossible"): Nothing = throw IllegalStateException(message)

/** Waits until [instant]; an instant in the past returns at once. */
suspend fun delayTo(instant: Instant) = instant.delayTo()
