/*
 * Wraps a LotRepository as a function from PnlQuery to LotSelection, usable wherever that function
 * type is expected.
 */
package com.weldenor.trading.lot.business.pnl.service.period

import com.weldenor.trading.lot.business.pnl.service.LotRepository
import com.weldenor.trading.lot.business.pnl.service.LotSelection
import com.weldenor.trading.lot.business.pnl.service.PnlQuery

/** Delegiert Lot-Abfragen an das [LotRepository]. */
internal class LotSelectionLookup(private val repository: LotRepository) : (PnlQuery) -> LotSelection {
    /**
     * Returns the repository's lots result for the query unchanged.
     */
    override fun invoke(query: PnlQuery) = repository.lots(query)
}
