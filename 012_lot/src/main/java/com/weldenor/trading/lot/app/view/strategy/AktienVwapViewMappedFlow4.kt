/*
 * Adapts a Flow<AktienVwapState> into a Flow<Boolean> by collecting the source through
 * AktienVwapViewMappedCollector4.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewMappedFlow4(
    private val flow: Flow<AktienVwapState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts its own collection of the source flow, wrapping the caller's
        // collector.
        flow.collect(
            AktienVwapViewMappedCollector4(
                collector
            )
        )
    }
}
