/*
 * Turns a FourDTEState flow into a Boolean flow by collecting upstream through
 * FourDTEViewMap10Collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class FourDTEViewMap10Flow(private val upstream: kotlinx.coroutines.flow.Flow<FourDTEState>) :
    kotlinx.coroutines.flow.Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect starts its own upstream collection.
        upstream.collect(FourDTEViewMap10Collector(collector));
    }
}
