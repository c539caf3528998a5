/*
 * A cold flow of praemie values: each collect call collects the source afresh, wrapping the
 * caller's collector in PraemieMapCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PraemieMapFlow(private val source: Flow<IncomeTradeState>) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        source.collect(PraemieMapCollector(collector))
    }
}
