/*
 * Exposes the piLongThreshold3 field of a VannaViewState flow as its own Flow of nullable doubles.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PiLongThreshold3Flow(private val source: Flow<VannaViewState>) : Flow<Double?> {

    override suspend fun collect(collector: FlowCollector<Double?>) {
        // Every collect call collects source again and forwards values in source order.
        source.collect(PiLongThreshold3FlowCollector(collector))
    }

}
