/*
 * Cold flow of slShortPut values from the upstream states; each collect starts a new upstream
 * collection through a fresh SlShortPutCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SlShortPutFlow(
    private val upstream: Flow<SmartEntryViewState>
) : Flow<Double?> {
    override suspend fun collect(collector: FlowCollector<Double?>) {
        upstream.collect(SlShortPutCollector(collector))
    }
}
