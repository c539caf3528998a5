/*
 * Presents each state's transmit flag from source as a Boolean flow; every collect call collects
 * source again through a TransmitCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TransmitFlow(private val source: Flow<ZeroDTEOpeningPutIWMState>): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(TransmitCollector(collector))
    }
}
