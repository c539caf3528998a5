/*
 * Exposes the state flow as a Flow<Boolean> of stopLoss validity, one value per source state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewMappedFlow6(
    private val flow: Flow<AktienVwapState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(
            AktienVwapViewMappedCollector6(
                collector
            )
        )
    }
}
