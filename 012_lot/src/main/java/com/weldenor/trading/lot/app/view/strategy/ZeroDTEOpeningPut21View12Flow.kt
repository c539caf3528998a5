/*
 * Exposes the running flag of each ZeroDTEOpeningPut21State as a Boolean flow, mapping values
 * through ZeroDTEOpeningPut21View12Collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPut21View12Flow(private val source: Flow<ZeroDTEOpeningPut21State>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect runs its own upstream collection, emitting one Boolean per state in source
        // order.
        source.collect(ZeroDTEOpeningPut21View12Collector<ZeroDTEOpeningPut21State>(collector))
    }
}
