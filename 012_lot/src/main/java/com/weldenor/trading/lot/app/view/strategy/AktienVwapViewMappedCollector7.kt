/*
 * Maps each incoming AktienVwapState to its risk.valid flag and emits that Boolean to the wrapped
 * collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewMappedCollector7(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<AktienVwapState> {
    override suspend fun emit(value: AktienVwapState) {
        collector.emit(
            value.risk.valid
        )
    }
}
