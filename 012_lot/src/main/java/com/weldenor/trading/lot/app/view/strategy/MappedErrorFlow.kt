/*
 * Builds a Boolean flow from a state flow; each collect call starts its own upstream collection
 * and wraps the collector so only isError flags pass.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedErrorFlow(
    private val upstream: Flow<SmartEntryViewState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(MappedErrorCollector(collector))
    }
}
