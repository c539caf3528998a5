/*
 * Projects a SmartEntryEquitiesState flow onto its transmit flags, giving one Boolean per state,
 * repeats included, on each collection.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TransmitFlow(
    private val source: Flow<SmartEntryEquitiesState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(
            TransmitFlowCollector(collector)
        )
    }
}
