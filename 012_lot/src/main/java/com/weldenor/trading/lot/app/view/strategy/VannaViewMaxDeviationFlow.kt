/*
 * Exposes the maxDeviationLongPut of each VannaViewState from the source as a Double flow,
 * collecting the source anew on each collect call.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VannaViewMaxDeviationFlow( private val source : Flow<VannaViewState> ) : Flow<Double> {
    override suspend fun collect( collector : FlowCollector<Double> ) {
        source.collect( VannaViewMaxDeviationFlowCollector( collector ) )
    }
}
