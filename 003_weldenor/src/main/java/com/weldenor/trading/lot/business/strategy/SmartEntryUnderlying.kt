package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying

/**
 * Basiswerte für Smart Entry mit der Handelsklasse ihrer Optionskette.
 *
 * Für SPX wird die Handelsklasse SPXW verwendet.
 */
enum class SmartEntryUnderlying(
    val contract: Underlying,
    val tradingClass: String
) {
    /**
     * SPX options are searched under class SPXW, not the index symbol.
     */
    SPX(Index.SPX, "SPXW"),
    SPY(Stock.SPY, "SPY")
}
