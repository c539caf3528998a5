package com.weldenor.trading.lot.business.pnl.price

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.toLocalDate
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.PriceSnapshotDB
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.toInstant

/**
 * Shared sorted-time lookup primitives operating on `PriceSnapshotDB`.
 * All functions require the input list to be sorted ascending by
 * [PriceSnapshotDB.epochSeconds] and do not mutate it.
 */
object SnapshotLookup {

  /**
   * Seconds-since-epoch sort key for a snapshot: the timestamp when present,
   * otherwise the end of the NY trading day it records (16:00 NY = its
   * close), or `Long.MIN_VALUE` when it has neither.
   */
  fun PriceSnapshotDB.epochSeconds(): Long = getTimestamp()?.epochSeconds
    ?: getDate()?.let { LocalDateTime(it, NY_CLOSE).toInstant(newYorkTimezone).epochSeconds }
    ?: Long.MIN_VALUE

  /**
   * End of the New York trading day – the wall-clock time whose epoch seconds
   * are the sort key for a day-form snapshot. Intraday queries land before it
   * and resolve to the previous close.
   */
  private val NY_CLOSE = LocalTime(16, 0)

  /**
   * The price in effect at [at]: the latest snapshot with a price at or before
   * [at] (as in a step chart). Snapshots whose price is `null` are skipped.
   * When [notBefore] is set, a snapshot earlier than that instant (e.g. before
   * a lot was bought) resolves to `null`.
   */
  fun List<PriceSnapshotDB>.priceAt(at: Instant, notBefore: Instant? = null): XBigNum? {
    // Searching an empty list would otherwise leave found at -1 anyway; this skips the work.
    if (isEmpty()) return null
    val ts = at.epochSeconds
    var lo = 0
    var hi = size - 1
    var found = -1
    while (lo <= hi) {
      // Indices stay below Int.MAX_VALUE / 2 for any realistic list, so the sum does not overflow.
      val mid = (lo + hi) / 2
      // Upper-bound search: found ends on the last snapshot at or before at, so equal keys resolve
      // to the latest one.
      if (this[mid].epochSeconds() <= ts) {
        found = mid
        lo = mid + 1
      } else {
        hi = mid - 1
      }
    }
    // If found snapshot has null price (because it was explicitly flagged as such),
    // we continue searching backwards to find last actual price.
    while (found >= 0 && this[found].getPrice() == null) {
      found--
    }
    if (found < 0) return null

    val snapshot = this[found]
    // Checked against the found price snapshot, not the searched instant, so a close from before
    // notBefore never leaks into a later query.
    if (notBefore != null && isBefore(snapshot, notBefore)) return null
    return snapshot.getPrice()
  }

  private fun isBefore(p: PriceSnapshotDB, entry: Instant): Boolean {
    val ts = p.getTimestamp()
    return if (ts != null) ts < entry else {
      // Day-form snapshots are compared by their New York calendar day.
      val date = p.getDate() ?: return true
      // Compares calendar days, so a close on the entry day itself still counts even if bought
      // after 16:00.
      date < entry.toLocalDate(newYorkTimezone)
    }
  }
}
