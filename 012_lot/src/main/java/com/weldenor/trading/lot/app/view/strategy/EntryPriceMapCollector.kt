package com.weldenor.trading.lot.app.view.strategy

/**
 * Collects, maps, and forwards the entry price to a downstream collector.
 *
 * @property downstream the [SmartEntryEquitiesEntryPriceFlowCollector] to which entry prices are forwarded.
 */
internal class EntryPriceMapCollector(private val downstream: SmartEntryEquitiesEntryPriceFlowCollector) : SmartEntryEquitiesFlowCollector {
    /**
     * One entry price is forwarded per state, unchanged, and emission suspends until the
     * downstream returns.
     */
    override suspend fun emit(value: SmartEntryEquitiesState) { downstream.emit(value.entryPrice) }
}
