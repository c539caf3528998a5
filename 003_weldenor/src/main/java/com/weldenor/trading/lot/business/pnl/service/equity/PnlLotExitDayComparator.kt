package com.weldenor.trading.lot.business.pnl.service.equity

import com.weldenor.trading.lot.business.entity.PnlLotDB

// Orders lots by exitDay; every compared lot must have an exitDay.
internal class PnlLotExitDayComparator : Comparator<PnlLotDB> {
    /**
     * The !! throws NullPointerException as soon as either lot has no exitDay, aborting the sort.
     */
    override fun compare(a: PnlLotDB, b: PnlLotDB): Int =
        compareValues(a.exitDay!!, b.exitDay!!)
}
