/*
 * Pairs a trade with its symbol; data class equality compares both fields.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.entity.TradeDB

internal data class TitanTradeItem(val trade: TradeDB, val symbol: String)
