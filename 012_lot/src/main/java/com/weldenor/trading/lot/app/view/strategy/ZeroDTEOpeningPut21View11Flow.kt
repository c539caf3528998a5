/*
 * Adapts a ZeroDTEOpeningPut21State flow into a Boolean flow by feeding each source value through
 * a ZeroDTEOpeningPut21View11Collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPut21View11Flow(private val source: Flow<ZeroDTEOpeningPut21State>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts its own collection of the source and suspends until that source
        // completes.
        source.collect(ZeroDTEOpeningPut21View11Collector<ZeroDTEOpeningPut21State>(collector))
    }
}
