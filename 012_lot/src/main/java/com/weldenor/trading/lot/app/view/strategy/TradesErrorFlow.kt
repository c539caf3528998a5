/*
 * Turns the view-state flow into a flow of error flags. Each call to collect starts a new
 * collection of the source.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TradesErrorFlow(
    private val source: Flow<OpeningStockViewState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(TradesErrorCollector(collector))
    }
}
