/*
 * Presents a TitanState flow as a flow of booleans reporting whether no order is selected.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NoSelectedOrdersFlow(private val source: Flow<TitanState>): Flow<Boolean> {
    override suspend fun collect(
        collector: FlowCollector<Boolean>
    ) {
        // Each collect call collects the source again through a new NoSelectedOrdersCollector,
        // emitting one boolean per state.
        source.collect(NoSelectedOrdersCollector(collector))
    }
}
