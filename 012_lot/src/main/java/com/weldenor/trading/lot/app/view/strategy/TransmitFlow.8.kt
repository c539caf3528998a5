/*
 * Reduces the SpxIronCondorState stream to its transmit flag, one Boolean per upstream state,
 * mapped by a new TransmitFlowCollector inside each collect.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TransmitFlow(
    private val upstream: Flow<SpxIronCondorState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(
            TransmitFlowCollector(
                downstream = collector
            )
        )
    }
}
