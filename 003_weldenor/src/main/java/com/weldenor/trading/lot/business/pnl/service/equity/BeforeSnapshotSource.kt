package com.weldenor.trading.lot.business.pnl.service.equity

import com.weldenor.trading.lot.business.entity.PriceSnapshotDB
import kotlin.time.Instant

// Snapshot source for the `before` pass, bound to the loaded map, the underlying snapshots source
// and the boundary instant; each call delegates to EquityCurveEngine.beforeSource.
internal class BeforeSnapshotSource(
    private val loaded: HashMap<String, List<PriceSnapshotDB>>,
    private val snapshots: (String, Instant, Instant) -> List<PriceSnapshotDB>,
    private val boundary: Instant,
) : (String, Instant, Instant) -> List<PriceSnapshotDB> {
    /**
     * The lookup logic lives in EquityCurveEngine.beforeSource; this class only binds the loaded
     * map, the fallback source and the boundary so the engine can be passed around as a plain
     * function.
     */
    override fun invoke(symbol: String, lower: Instant, upper: Instant): List<PriceSnapshotDB> =
        EquityCurveEngine.beforeSource(loaded, snapshots, boundary, symbol, lower, upper)
}
