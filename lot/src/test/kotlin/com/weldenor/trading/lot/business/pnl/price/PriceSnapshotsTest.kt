/*
 * Each test stores PriceSnapshotDB rows through the snapshot helper and asks PriceSnapshots.latest
 * for one symbol. latest must therefore rank rows that have only a date against rows that have
 * only a timestamp. The database is connected before every test and closed after it.
 */
package com.weldenor.trading.lot.business.pnl.price

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.now
import com.weldenor.trading.lot.business.entity.PriceSnapshotDB

import io.ebean.DB

import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant

import kotlinx.datetime.LocalDate

/** The stored price snapshots on a fresh HSQLDB file database: daily closes (no timestamp) beside timed snapshots. */
class PriceSnapshotsTest {

    @BeforeTest
    fun connect() = TestDatabases.connectLot()

    @AfterTest
    fun disconnect() = TestDatabases.disconnectLot()

    /**
     * Only one of date or timestamp is passed. The other keeps its null default, and that null is
     * stored.
     */
    private fun snapshot(symbol: String, price: String, date: LocalDate? = null, timestamp: Instant? = null) =
        DB.save(PriceSnapshotDB().apply {
            setSymbol(symbol)
            setDate(date)
            setTimestamp(timestamp)
            setPrice(XBigNum(price))
        })

    @Test
    fun `the latest snapshot without a bound is the newest one, timed or daily close`() {
        snapshot("SPY", "500", date = LocalDate(2026, 3, 2))
        // For SPY, the timed snapshot from one hour before now is expected to win over the
        // 2026-03-02 close, giving 510.
        snapshot("SPY", "510", timestamp = now() - 1.hours)
        snapshot("QQQ", "400", date = LocalDate(2026, 3, 2))
        // QQQ has two daily closes, so the later date, 2026-03-03, wins and gives 405.
        snapshot("QQQ", "405", date = LocalDate(2026, 3, 3))

        assertEquals(510, PriceSnapshots.latest("SPY")?.getPrice()?.toInt())
        assertEquals(405, PriceSnapshots.latest("QQQ")?.getPrice()?.toInt())
    }
}
