package com.weldenor.trading.lot.app.view.strategy

/** Reloads the open-trades table whenever the strategy reports that trades changed. */
internal class TradesChangedWatcher(
    private val view: SmartEntryEquitiesView,
    private val openTrades: OpenTradesSection,
) {
    suspend fun run() {
        // Reloads once per emission; an emission arriving while the collector is still busy waits
        // until the previous reload returns.
        view.ctrl.tradesChanged.collect { openTrades.reload() }
    }
}
