/*
 * Turns a view-state flow into a Flow<Int> by collecting the upstream through a StateIntCollector
 * that wraps the caller's collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StateIntFlow(private val upstream: Flow<SmartEntryOptionsViewState>) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {

        upstream.collect(StateIntCollector(collector))
    }
}
