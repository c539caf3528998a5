/*
 * Maps a state flow to true while long calls are blocked, collecting the source once for each
 * collect call.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LongCallBlockedFlow(
    private val source: Flow<SmartEntryOptionsViewState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(LongCallBlockedCollector(collector))
    }
}
