/*
 * Projects each upstream state to its transmit flag; every collect starts a fresh upstream
 * collection with its own collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TransmitFlow(private val upstream: Flow<EgsState>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(TransmitFlowCollector(collector))
    }
}
