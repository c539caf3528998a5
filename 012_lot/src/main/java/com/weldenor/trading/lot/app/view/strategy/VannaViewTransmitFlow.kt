/*
 * Exposes the transmit flag of each VannaViewState from the source as a Boolean flow, collecting
 * the source anew on each collect call.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VannaViewTransmitFlow( private val source : Flow<VannaViewState> ) : Flow<Boolean> {
    override suspend fun collect( collector : FlowCollector<Boolean> ) {
        source.collect( VannaViewTransmitFlowCollector( collector ) )
    }
}
