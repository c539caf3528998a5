/*
 * Exposes a Flow of MMSViewState as a Flow of the direction taken from each state.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Direction

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DirectionFlow(private val source: Flow<MMSViewState>): Flow<Direction> {
    override suspend fun collect(collector: FlowCollector<Direction>) {
        // Each call wraps the caller's collector in a new DirectionCollector, and repeated
        // directions are not filtered out.
        source.collect(DirectionCollector(collector))
    }
}
