package com.weldenor.trading.lot.app.view.strategy

/**
 * Collects, maps, and forwards the stock's long name to a downstream collector.
 */
internal class UnderlyingSearchNameMapCollector(private val downstream: SmartEntryEquitiesStockNameFlowCollector) : SmartEntryEquitiesFlowCollector {
    /**
     * Every state is forwarded, so repeated equal names reach the downstream again.
     */
    override suspend fun emit(value: SmartEntryEquitiesState) {
        downstream.emit(value.stockLongName)
    }
}
