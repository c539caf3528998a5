package com.weldenor.trading.common.cache

import com.weldenor.trading.common.newYorkTimezone
import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/** Time rules shared by the contract catalog's caches. */
object CatalogPolicies {
    /** The next midnight in New York after [now] (contract data of US exchanges changes over night). */
    fun nextNewYorkMidnight(now: Instant): Instant =
        now.toLocalDateTime(newYorkTimezone).date.plus(DatePeriod(days = 1)).atStartOfDayIn(newYorkTimezone)
}
