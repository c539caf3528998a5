/*
 * Turns a state flow into a Boolean flow by collecting source through an OpeningTransmitCollector
 * wrapped around the caller's collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OpeningTransmitFlow(private val source: Flow<ZeroDTEOpeningPutIWMState>): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(OpeningTransmitCollector(collector))
    }
}
