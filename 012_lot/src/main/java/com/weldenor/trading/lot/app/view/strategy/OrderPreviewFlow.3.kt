/*
 * Exposes only the order preview list of each SpxIronCondorState arriving upstream, emitting one
 * list per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OrderPreviewFlow(
    private val upstream: Flow<SpxIronCondorState>
) : Flow<List<SpxIronCondorState.PreviewPart>> {
    override suspend fun collect(collector: FlowCollector<List<SpxIronCondorState.PreviewPart>>) {
        // Every collect starts its own upstream collection with a fresh collector.
        upstream.collect(
            OrderPreviewFlowCollector(
                downstream = collector
            )
        )
    }
}
