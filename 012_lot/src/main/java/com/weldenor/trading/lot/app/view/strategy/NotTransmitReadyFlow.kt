/*
 * Wraps a state flow as a Boolean flow that keeps no state and buffers nothing.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the negation of [EgsState.transmitReady]. **/
class NotTransmitReadyFlow(private val upstream: Flow<EgsState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect gets its own wrapper around the caller's collector.
        upstream.collect(NotTransmitReadyFlowCollector(collector))
    }
}
