/*
 * Turns a stream of MMSViewState into each state's nullable zoneStart, handing every value to a
 * new ZoneStartFlowCollector on each collection.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZoneStartFlow(
    private val source: Flow<MMSViewState>
): Flow<Double?> {

    override suspend fun collect(collector: FlowCollector<Double?>) {
        source.collect(ZoneStartFlowCollector(collector))
    }
}
