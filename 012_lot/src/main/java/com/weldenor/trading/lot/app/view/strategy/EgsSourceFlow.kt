/*
 * Projects a flow of states onto their sources, emitting one source per upstream state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EgsSourceFlow(
    private val upstream: Flow<EgsState>
) : Flow<EgsSource> {

    override suspend fun collect(collector: FlowCollector<EgsSource>) {
        // Suspends until the upstream flow completes or fails.
        upstream.collect(EgsSourceCollector(collector))
    }
}
