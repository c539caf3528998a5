/*
 * Exposes an untyped source as a VwapMessage flow; each collect runs the source through
 * AktienVwapViewMessageCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewMessageFlow(private val sourceFlow: Flow<*>) : Flow<VwapMessage> {

    override suspend fun collect(collector: FlowCollector<VwapMessage>) {
        sourceFlow.collect(AktienVwapViewMessageCollector(collector))
    }

}
