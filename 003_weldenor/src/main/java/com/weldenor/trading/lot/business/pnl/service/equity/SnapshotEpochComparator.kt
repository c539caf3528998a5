package com.weldenor.trading.lot.business.pnl.service.equity

import com.weldenor.trading.lot.business.entity.PriceSnapshotDB
import com.weldenor.trading.lot.business.pnl.price.SnapshotLookup

// Orders snapshots by their epoch seconds as computed by SnapshotLookup.
internal class SnapshotEpochComparator : Comparator<PriceSnapshotDB> {
    /**
     * Epoch seconds are recomputed through SnapshotLookup on every comparison, so the ordering
     * follows whatever instant SnapshotLookup derives rather than any stored field.
     */
    override fun compare(a: PriceSnapshotDB, b: PriceSnapshotDB): Int =
        with(SnapshotLookup) { compareValues(a.epochSeconds(), b.epochSeconds()) }
}
