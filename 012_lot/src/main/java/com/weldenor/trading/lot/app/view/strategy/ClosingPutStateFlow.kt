/*
 * Boolean flow that relays its source, routing each value through ClosingPutStateCollector to the
 * caller's collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ClosingPutStateFlow(
    private val source: Flow<Boolean>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ClosingPutStateCollector(collector))
    }
}
