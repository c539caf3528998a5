package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow

internal typealias SmartEntryEquitiesStockNameFlow = Flow<String?>

/**
 * A [Flow] view of the states' stock long name.
 */
internal class UnderlyingSearchNameFlow(private val flow: SmartEntryEquitiesFlow) : SmartEntryEquitiesStockNameFlow {
    // Nothing is filtered or deduplicated; one name is emitted per upstream state, nulls included.
    override suspend fun collect(collector: SmartEntryEquitiesStockNameFlowCollector) {
        flow.collect(UnderlyingSearchNameMapCollector(collector))
    }
}
