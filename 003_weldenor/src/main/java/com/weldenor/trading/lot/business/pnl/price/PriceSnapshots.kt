/*
 * Looks up stored price snapshots for a symbol. Each row is either a daily close, keyed by a New
 * York calendar date with a null timestamp, or a timed row keyed by its timestamp. latestBefore
 * takes the newest eligible row of each kind and keeps the later one; latest and boundarySnapshots
 * build on it, and between uses the same date matching. priorCloseSnapshot adds an age limit to
 * latestDailyCloseBefore, and dailyDates batches symbols into IN queries. changed defers a change
 * event until the current transaction commits.
 */
package com.weldenor.trading.lot.business.pnl.price

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.toLocalDate
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.PriceSnapshotDB
import com.weldenor.trading.lot.business.entity.query.QPriceSnapshotDB
import com.weldenor.trading.lot.business.event.PriceSnapshotsChangedEvent
import com.weldenor.trading.lot.common.event.EventManager

import io.ebean.DB
import io.ebean.ProfileLocation
import io.ebean.TransactionCallbackAdapter
import io.ebean.bean.EnhancedTransactional

import kotlin.time.Instant

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toInstant

object PriceSnapshots: EnhancedTransactional {
    /**
     * A prior close dated exactly this many days before the given day still counts. For a Monday,
     * a close from the Wednesday before is kept and one from the Tuesday before is dropped.
     */
    const val MAX_PRIOR_CLOSE_AGE_DAYS = 5
    /**
     * Caps how many symbols go into one IN list.
     */
    private const val IN_CHUNK_SIZE = 500
    /**
     * Each query gets its own profile location, so its statistics are recorded separately.
     */
    private val dailyLocation = ProfileLocation.create()
    private val timedLocation = ProfileLocation.create()
    private val rangeLocation = ProfileLocation.create()
    private val dailyCloseLocation = ProfileLocation.create()
    private val dailyDatesLocation = ProfileLocation.create()
    private val latestLocation = ProfileLocation.create()

    fun latestBefore(symbol: String, beforeOrAt: Instant): PriceSnapshotDB? {
        val day = beforeOrAt.toLocalDate(newYorkTimezone)
        // A day's daily close only counts once the New York market close has passed.
        val close = LocalDateTime(day, LocalTime(16, 0)).toInstant(newYorkTimezone)
        // For example, at 15:59 New York time only closes up to the previous date are eligible,
        // while at 16:00 that day's own close becomes eligible.
        val lastDailyDate = if (beforeOrAt < close) day.minus(1, DateTimeUnit.DAY) else day
        val daily = QPriceSnapshotDB().setProfileLocation(dailyLocation)
            .symbol.eq(symbol)
            .price.isNotNull()
            .timestamp.isNull()
            .date.le(lastDailyDate)
            .orderBy().date.desc()
            .setMaxRows(1)
            .findOne()
        val timed = QPriceSnapshotDB().setProfileLocation(timedLocation)
            .symbol.eq(symbol)
            .price.isNotNull()
            .timestamp.le(beforeOrAt)
            .orderBy().timestamp.desc()
            .setMaxRows(1)
            .findOne()
        // A timed row ranks by its timestamp and a daily row by SnapshotLookup's epochSeconds. On
        // a tie maxByOrNull keeps the first element, so the daily row wins.
        return listOfNotNull(daily, timed)
            .maxByOrNull { it.getTimestamp() ?: Instant.fromEpochSeconds(with(SnapshotLookup) { it.epochSeconds() }) }
    }

    fun boundarySnapshots(symbol: String, from: Instant, to: Instant): List<PriceSnapshotDB> {
        // Returns at most one row, the price in effect at to as chosen by latestBefore.
        return listOfNotNull(latestBefore(symbol, to))
    }

    fun changed(symbols: Set<String>) {
        // The event fires only after commit, so listeners see committed rows, and a rollback means
        // it never fires.
        DB.getDefault().currentTransaction().register(object : TransactionCallbackAdapter() {
            override fun postCommit() {
                EventManager.fireEvent(PriceSnapshotsChangedEvent(symbols))
            }
        })
    }

    fun between(symbol: String, from: Instant, to: Instant): List<PriceSnapshotDB> {
        // Daily rows are matched by New York calendar date, the same dates that latestBefore uses.
        val fromDate = from.toLocalDate(newYorkTimezone)
        val toDate = to.toLocalDate(newYorkTimezone)
        // Bounds are inclusive. A daily close dated on to's New York date is included even when to
        // falls before 16:00, which latestBefore would not yet accept.
        return QPriceSnapshotDB().setProfileLocation(rangeLocation)
            .symbol.eq(symbol)
            .or().and()
                .timestamp.ge(from)
                .timestamp.le(to)
            .endAnd().and()
                .timestamp.isNull()
                .date.ge(fromDate)
                .date.le(toDate)
            .endAnd().endOr().findList()
            .sortedBy { with(SnapshotLookup) { it.epochSeconds() } }
    }

    /**
     * Matches only dates strictly before day and applies no age limit.
     */
    fun latestDailyCloseBefore(symbol: String, day: LocalDate): PriceSnapshotDB? =
        QPriceSnapshotDB().setProfileLocation(dailyCloseLocation)
            .symbol.eq(symbol)
            .timestamp.isNull()
            .price.isNotNull()
            .date.lt(day)
            .orderBy().date.desc()
            .setMaxRows(1)
            .findOne()

    fun priorClose(symbol: String, today: LocalDate): XBigNum? = priorCloseSnapshot(symbol, today)?.getPrice()

    fun priorCloseSnapshot(symbol: String, today: LocalDate): PriceSnapshotDB? {
        val snapshot = latestDailyCloseBefore(symbol, today) ?: return null
        // A row with no date cannot be aged, so it yields null.
        val date = snapshot.getDate() ?: return null
        if (date < today.minus(MAX_PRIOR_CLOSE_AGE_DAYS, DateTimeUnit.DAY)) return null
        return snapshot
    }

    fun dailyDates(symbols: Collection<String>): Map<String, Set<LocalDate>> {
        if (symbols.isEmpty()) return emptyMap()
        val result = HashMap<String, MutableSet<LocalDate>>()
        // Duplicates are dropped before chunking, so 1,200 distinct symbols run as three queries
        // of 500, 500 and 200.
        symbols.distinct().chunked(IN_CHUNK_SIZE).forEach { chunk ->
            QPriceSnapshotDB().setProfileLocation(dailyDatesLocation)
                .select("symbol, date")
                .symbol.isIn(chunk)
                .timestamp.isNull()
                .date.isNotNull()
                .findList()
                .forEach { result.getOrPut(it.getSymbol()) { hashSetOf() }.add(checkNotNull(it.getDate())) }
        }
        return result
    }

    /**
     * With a bound given, only timed rows can match, because a null timestamp fails the le
     * comparison; daily closes are never returned on that path.
     */
    fun latest(symbol: String, beforeOrAt: Instant? = null): PriceSnapshotDB? =
        // With no bound the newest price in effect now is returned, a daily close or a timed
        // snapshot ranked as in latestBefore; daily rows with a null timestamp would otherwise
        // sort first in the descending order.
        if (beforeOrAt == null) latestBefore(symbol, now())
        else QPriceSnapshotDB().setProfileLocation(latestLocation).symbol.eq(symbol).price.isNotNull()
            .timestamp.le(beforeOrAt)
            .orderBy().timestamp.desc().setMaxRows(1).findOne()
}
