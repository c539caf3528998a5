package com.weldenor.trading.lot.business.pnl.service.period

import com.weldenor.trading.common.newYorkTimezone
import kotlinx.datetime.LocalDate
import kotlinx.datetime.atStartOfDayIn
import kotlin.time.Instant

/** Period bounds as calendar dates, read in the New York time zone. */
data class PnlPeriodBounds(val from: LocalDate?, val until: LocalDate?) {
    /** Start of [from] in New York as an instant; null when there is no lower bound. */
    val start: Instant? get() = from?.atStartOfDayIn(newYorkTimezone)
}
