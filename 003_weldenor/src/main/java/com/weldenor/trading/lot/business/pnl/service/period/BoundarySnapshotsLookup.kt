/*
 * Wraps PriceSnapshots as a function of symbol, start and end, usable wherever that function type
 * is expected.
 */
package com.weldenor.trading.lot.business.pnl.service.period

import com.weldenor.trading.lot.business.entity.PriceSnapshotDB
import com.weldenor.trading.lot.business.pnl.price.PriceSnapshots
import kotlin.time.Instant

/** Bindet die Grenzkurslogik aus [PriceSnapshots] als Engine-Abhängigkeit ein. */
internal class BoundarySnapshotsLookup(private val snapshots: PriceSnapshots) :
    (String, Instant, Instant) -> List<PriceSnapshotDB> {
    /**
     * Passes all three arguments unchanged to boundarySnapshots and returns its list.
     */
    override fun invoke(symbol: String, start: Instant, end: Instant) =
        snapshots.boundarySnapshots(symbol, start, end)
}
