package com.weldenor.trading.lot.business.pnl.service.equity

import com.weldenor.trading.lot.business.pnl.lots.FxLookup
import com.weldenor.trading.lot.business.pnl.price.PriceSnapshots
import com.weldenor.trading.lot.business.pnl.service.LotRepository
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlService
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Computes the equity curve for the lots selected by [query], on the IO
 * dispatcher, optionally using current book prices of open contracts as a
 * live endpoint.
 */
suspend fun PnlService.equityCurve(
    query: PnlQuery,
    currency: String = systemCurrency(),
    includeLiveEndpoint: Boolean = true,
): EquityCurveData = withContext(Dispatchers.IO) {
    // The lot lookup runs inside the IO context, so a blocking repository does not stall the
    // caller's dispatcher.
    val selection = LotRepository.lots(query)
    // Contracts with no current book price are dropped, so the engine sees only the contracts that
    // actually have a live mark.
    val livePrices =
        if (includeLiveEndpoint) {
            selection.openContracts()
                .mapNotNull { contract -> book.current(contract)?.let { contract to it } }
                .toMap()
        } else {
            // An empty map means no live endpoint is added to the curve.
            emptyMap()
        }
    // The FX lookup, price source and clock are passed in explicitly, which keeps the engine
    // itself free of globals.
    EquityCurveEngine.calculate(
        selection = selection,
        currency = currency,
        fxLookup = FxLookup.default,
        priceSamplesFor = PriceSnapshots::between,
        livePriceByContract = livePrices,
        clock = Clock.System,
    )
}
