/*
 * A Flow of error flags built on the state flow: each collect subscribes to the source and sends
 * every state through an ErrorFlagCollector, so the collector receives one Boolean per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ErrorFlagFlow(
    private val source: Flow<SpxIronCondorState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(
            ErrorFlagCollector(
                downstream = collector,
            )
        )
    }
}
