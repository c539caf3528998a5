/*
 * Provides an ascending entry-day ordering for PnlLotDB lots.
 */
package com.weldenor.trading.lot.business.pnl.service.equity

import com.weldenor.trading.lot.business.entity.PnlLotDB

// Orders lots by entryDay.
internal class PnlLotEntryDayComparator : Comparator<PnlLotDB> {
    /**
     * compareValues sorts earlier days first, and equal days compare as zero.
     */
    override fun compare(a: PnlLotDB, b: PnlLotDB): Int =
        compareValues(a.entryDay, b.entryDay)
}
