/*
 * Exposes an Int flow as an Int? flow, with each collection routed through
 * FourDTEViewMap1Collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class FourDTEViewMap1Flow(private val upstream: kotlinx.coroutines.flow.Flow<Int>) : kotlinx.coroutines.flow.Flow<Int?> {

    override suspend fun collect(collector: FlowCollector<Int?>) {
        upstream.collect(FourDTEViewMap1Collector(collector));
    }
}
