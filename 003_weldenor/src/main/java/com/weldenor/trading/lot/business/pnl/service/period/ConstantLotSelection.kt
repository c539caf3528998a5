package com.weldenor.trading.lot.business.pnl.service.period

import com.weldenor.trading.lot.business.pnl.service.LotSelection
import com.weldenor.trading.lot.business.pnl.service.PnlQuery

/** Liefert für jede Abfrage dieselbe, bereits ausgewählte [LotSelection]. */
internal class ConstantLotSelection(private val selection: LotSelection) : (PnlQuery) -> LotSelection {
    /**
     * The query is ignored; every caller gets the same selection, whatever period or filter it
     * asks for.
     */
    override fun invoke(query: PnlQuery) = selection
}
