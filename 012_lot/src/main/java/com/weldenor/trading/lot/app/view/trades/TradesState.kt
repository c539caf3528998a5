package com.weldenor.trading.lot.app.view.trades

/** Immutable UI model of the trades screen: the name filter and the mapped trade rows. */
internal data class TradesState(
    val tradeFilter: String?,
    val trades: List<TradeItemState>,
)
