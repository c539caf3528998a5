package com.weldenor.trading.lot.business.pnl.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.newYorkTimezone
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Pure planner for which daily closes have to be (re)fetched to keep the
 * close history complete.
 *
 * In the inclusive coverage range
 *   [min entryDay] .. [lastCompleteTradingDay],
 * every trading day should hold either its close or a `null` marker row
 * stating that no close was returned for that day.
 */
object PriceSyncPlan {

    /**
     * New York wall-clock time from which today's close counts as settled.
     * Before this time today is still in progress and the latest completed
     * trading day lies before today.
     */
    val DAY_COMPLETE_AT: LocalTime = LocalTime(18, 0)

    /**
     * The latest trading day whose close is settled, computed in New York
     * time. Before `DAY_COMPLETE_AT` today is not settled, so we start from
     * yesterday; weekend days are skipped backwards.
     */
    fun lastCompleteTradingDay(now: Instant): LocalDate {
        val ny = now.toLocalDateTime(newYorkTimezone)
        // At exactly 18:00 today already counts; at 17:59 a Saturday or Sunday start still walks
        // back, so Sunday 10:00 yields Friday.
        var day = if (ny.time >= DAY_COMPLETE_AT) ny.date else ny.date.minus(1, DateTimeUnit.DAY)
        // Terminates within two steps because only Saturday and Sunday are skipped.
        while (!day.isTradingDay()) day = day.minus(1, DateTimeUnit.DAY)
        return day
    }

    /**
     * Every Mon–Fri calendar day from `from` .. `to`, inclusive. Holidays are
     * not excluded.
     */
    fun tradingDays(from: LocalDate, to: LocalDate): List<LocalDate> {
        // An inverted range, e.g. a span whose entry lies after the last complete day, yields
        // nothing rather than looping.
        if (from > to) return emptyList()
        val out = ArrayList<LocalDate>()
        var day = from
        while (day <= to) {
            if (day.isTradingDay()) out.add(day)
            day = day.plus(1, DateTimeUnit.DAY)
        }
        return out
    }

    /**
     * Per-symbol span from `entryDay` (earliest of the symbol's intervals)
     * up to the last day we care about – `exitDay` when closed, else
     * `lastDay`, never past `lastDay`. Closed lots stop short, so a sold lot
     * doesn't ask for prices after its exit day.
     */
    fun requiredSpans(intervals: Iterable<LotInterval>, lastDay: LocalDate): Map<String, SymbolSpan> {
        val out = LinkedHashMap<String, SymbolSpan>()
        for (interval in intervals) {
            // An exit later than lastDay is clamped, so a lot sold today before the day is settled
            // asks only up to the last settled day.
            val to = minOf(interval.exitDay ?: lastDay, lastDay)
            // Lots entered after the last complete day need no closes yet and are dropped.
            if (interval.entryDay > to) continue
            val open = interval.exitDay == null
            // Several lots of one symbol merge into the widest span; open wins if any lot is open,
            // e.g. Mar 3..Mar 10 closed plus Mar 6 open gives Mar 3..lastDay, open.
            out[interval.symbol] = out[interval.symbol]?.let { existing ->
                existing.copy(
                    from = minOf(existing.from, interval.entryDay),
                    to = maxOf(existing.to, to),
                    open = existing.open || open,
                )
            } ?: SymbolSpan(interval.symbol, interval.entryDay, to, open)
        }
        return out
    }

    /** Trading days in each span that are missing from `existing` snapshots; open spans first, then by symbol. */
    fun missing(
        required: Map<String, SymbolSpan>,
        existing: Map<String, Set<LocalDate>>,
    ): List<MissingSpan> = required.values.mapNotNull { span ->
        val have = existing[span.symbol].orEmpty()
        // Days already holding a close or a null marker both count as present.
        val days = tradingDays(span.from, span.to).filterNot(have::contains)
        if (days.isEmpty()) null else MissingSpan(span.symbol, days, span.open)
    }.sortedWith(compareByDescending<MissingSpan> { it.open }.thenBy { it.symbol })

    /** Convenience: plan the whole job in one step from raw storage state. */
    fun plan(
        intervals: Iterable<LotInterval>,
        existing: Map<String, Set<LocalDate>>,
        now: Instant,
    ): List<MissingSpan> = missing(
        required = requiredSpans(intervals, lastCompleteTradingDay(now)),
        existing = existing,
    )

    /**
     * Build the write batch for one symbol's fetch.
     *
     * - `closeByDay` carries every fetched close; they always win.
     * - Missing days **inside** the returned range `[first..last]` get a
     *   `null` marker unconditionally.
     * - Missing days **before** `first` only get a marker when the latest of
     *   them lies at least [EMPTY_RESPONSE_MARK_AFTER_DAYS] calendar days
     *   before `lastDay`.
     * - Missing days after the returned range are left for a later run.
     * - With an empty response, all missing days are marked only when the
     *   span ended at least [EMPTY_RESPONSE_MARK_AFTER_DAYS] calendar days
     *   before `lastDay`, or when `expired` is set.
     *
     * Returns a date → nullable price map of what to upsert.
     */
    fun snapshotRows(
        span: MissingSpan,
        closeByDay: Map<LocalDate, XBigNum>,
        lastDay: LocalDate,
        expired: Boolean,
    ): Map<LocalDate, XBigNum?> {
        val out = LinkedHashMap<LocalDate, XBigNum?>()
        if (closeByDay.isEmpty()) {
            // Empty response: mark the missing days only if the span is old
            // enough or the caller flagged it as expired.
            val stable = span.to.daysUntil(lastDay) >= EMPTY_RESPONSE_MARK_AFTER_DAYS
            // Example: span ending Mar 1 with lastDay Mar 8 is 7 days old, so all missing days are
            // marked; ending Mar 2 leaves them unmarked.
            if (stable || expired) for (day in span.days) out[day] = null
            return out
        }

        // Safe only because the empty case returned above.
        val first = closeByDay.keys.min()
        val lastIn = closeByDay.keys.max()
        // The latest missing day before the returned range decides whether
        // that leading gap is old enough to be marked.
        val leadingWindowClosed = span.days
            .lastOrNull { it < first }
            ?.let { it.daysUntil(lastDay) >= EMPTY_RESPONSE_MARK_AFTER_DAYS }
            ?: false

        // Only days listed in span.days are written; closes for other days in the response are
        // ignored.
        for (day in span.days) {
            val close = closeByDay[day]
            when {
                // Fresh close beats any position in the range.
                close != null -> out[day] = close
                // Within the returned range without a close: marked as absent.
                day >= first && day <= lastIn -> out[day] = null
                // Before the returned range: only marked once old enough.
                day < first -> if (leadingWindowClosed) out[day] = null
                // After the returned range: left for the next run.
                else -> Unit
            }
        }
        return out
    }

    /**
     * Minimum number of calendar days between a missing day (or the end of
     * an empty span) and `lastDay` before it is stored as a `null` marker.
     */
    const val EMPTY_RESPONSE_MARK_AFTER_DAYS = 7

    /**
     * Weekday check only, so holidays appear as trading days and end up as null markers.
     */
    private fun LocalDate.isTradingDay() = dayOfWeek != DayOfWeek.SATURDAY && dayOfWeek != DayOfWeek.SUNDAY
}
