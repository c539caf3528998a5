/*
 * Same mapping as CanNotStartFlow: wraps a view-state flow so collectors receive true when a trade
 * cannot start.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CanNotStartRelayFlow(private val flow: Flow<VannaViewState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emissions pass straight through without buffering or deduplication, so repeated states
        // yield repeated Boolean values.
        flow.collect(CanNotStartCollector(collector))
    }
}
