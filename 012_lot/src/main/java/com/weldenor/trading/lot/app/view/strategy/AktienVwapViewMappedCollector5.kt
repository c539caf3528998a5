/*
 * Forwards each AktienVwapState's accountId to the wrapped String collector, suspending until that
 * collector accepts it.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewMappedCollector5(
    private val collector: FlowCollector<String>
) : FlowCollector<AktienVwapState> {
    override suspend fun emit(value: AktienVwapState) {
        collector.emit(
            value.accountId
        )
    }
}
