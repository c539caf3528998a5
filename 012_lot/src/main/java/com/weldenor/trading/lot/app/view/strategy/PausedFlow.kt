/*
 * Turns each source state into the paused flag from its stats, giving a Boolean flow.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PausedFlow(private val source: Flow<SpxIronCondorState>): Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A state whose stats is null counts as not paused and emits false.
        source.collect { collector.emit(it.stats?.paused ?: false) }
    }

}
