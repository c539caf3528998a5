/*
 * Maps each upstream SpxIronCondorState to its openPosition, emitting one value per state in
 * upstream order.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.SpxIronCondorOpenPosition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OpenPositionFlow(
    private val source: Flow<SpxIronCondorState>
) : Flow<SpxIronCondorOpenPosition> {

    override suspend fun collect(collector: FlowCollector<SpxIronCondorOpenPosition>) {
        // Each collect call collects the source anew. Equal consecutive positions are all emitted,
        // not suppressed.
        source.collect { state ->
            collector.emit(state.openPosition)
        }
    }
}
