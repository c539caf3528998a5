package com.weldenor.trading.lot.app.view.trades

import kotlinx.datetime.LocalDate

/** The "from – to" label for the filter's period range, or empty when it has no range. */
fun periodLabel(filter: FilterState, today: LocalDate): String {
    // No range yields an empty label; an open end shows "…", e.g. "… – 2024-03-01".
    val (from, to) = filter.periodRange(today) ?: return ""
    return "${from ?: "…"} – ${to ?: "…"}"
}
