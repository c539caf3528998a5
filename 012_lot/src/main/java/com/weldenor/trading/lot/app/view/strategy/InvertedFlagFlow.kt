/*
 * Presents a Boolean flow with every value inverted, by collecting the source through an
 * InvertedFlagCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InvertedFlagFlow(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call collects the source again with a new wrapper.
        source.collect(InvertedFlagCollector(collector))
    }
}
