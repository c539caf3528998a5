/*
 * Exposes each ZeroDTEOpeningPut21State's transmit flag as a Boolean flow through
 * ZeroDTEOpeningPut21View7Collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPut21View7Flow(private val source: Flow<ZeroDTEOpeningPut21State>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect runs its own upstream collection, emitting one Boolean per state in source
        // order.
        source.collect(ZeroDTEOpeningPut21View7Collector<ZeroDTEOpeningPut21State>(collector))
    }
}
