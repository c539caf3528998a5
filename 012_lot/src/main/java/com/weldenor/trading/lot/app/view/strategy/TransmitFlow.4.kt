/*
 * Exposes the transmit flags of a view state flow as a Boolean flow; every collect re-collects the
 * source through TransmitCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TransmitFlow(private val source: Flow<OpeningStockViewState>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(TransmitCollector(collector))
    }
}
