/*
 * Exposes a Flow of MMSViewState as a Flow of its maxSignals values.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MaxSignalsFlow(private val source: Flow<MMSViewState>): Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        // The source is collected only for the duration of this call.
        source.collect(MaxSignalsCollector(collector))
    }
}
