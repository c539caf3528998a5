/*
 * Maps each SpxIronCondorState to one Boolean via TransmitReadyFlowCollector, which negates
 * transmitReady, so true here means not ready; each collect re-collects upstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TransmitReadyFlow(
    private val upstream: Flow<SpxIronCondorState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(
            TransmitReadyFlowCollector(
                downstream = collector
            )
        )
    }
}
