/*
 * Adapts the state flow into a Flow<String> of account ids, mapped by
 * AktienVwapViewMappedCollector5.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewMappedFlow5(
    private val flow: Flow<AktienVwapState>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // No catch here, so errors and cancellation from the source pass straight to the caller.
        flow.collect(
            AktienVwapViewMappedCollector5(
                collector
            )
        )
    }
}
