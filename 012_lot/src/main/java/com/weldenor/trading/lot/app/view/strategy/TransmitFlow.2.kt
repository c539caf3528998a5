/*
 * Turns a stream of IWMState into a stream of their transmit flags, collecting the source again on
 * each collect.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TransmitFlow(private val source: Flow<IWMState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(TransmitFlowCollector(collector))
    }
}
