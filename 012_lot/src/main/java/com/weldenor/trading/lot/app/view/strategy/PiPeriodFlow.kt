/*
 * Maps a Flow of MMSViewState to a Flow of piPeriod values.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PiPeriodFlow(private val source: Flow<MMSViewState>): Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        // Exceptions thrown by the source reach the caller unchanged, since nothing here catches
        // them.
        source.collect(PiPeriodCollector(collector))
    }
}
