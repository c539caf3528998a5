/*
 * Upserts the price snapshot for a symbol on a date: it loads the row matching both, or builds a
 * new one keyed by them, then writes the price, saves and returns the row. Unlike the other
 * importers here, it raises no events.
 */
package com.weldenor.trading.lot.ib.flex.activity.importer

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.PriceSnapshotDB
import com.weldenor.trading.lot.business.entity.query.QPriceSnapshotDB

import io.ebean.DB

import kotlinx.datetime.LocalDate

class FlexPriceSnapshotImport(
    val symbol: String,
    val price: XBigNum,
    val date: LocalDate,
) {

    fun execute(): PriceSnapshotDB {
        val ps =
            QPriceSnapshotDB()
                .symbol.eq(symbol)
                .date.eq(date)
                .findOne() ?: PriceSnapshotDB().apply {
                this.symbol = this@FlexPriceSnapshotImport.symbol
                setDate(this@FlexPriceSnapshotImport.date)
            }

        ps.setPrice(price)
        DB.save(ps)
        return ps
    }
}
