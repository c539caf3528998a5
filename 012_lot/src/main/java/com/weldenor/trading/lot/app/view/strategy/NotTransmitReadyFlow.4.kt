/*
 * Presents a state flow as a Boolean flow that is true whenever a state's transmitReady is false.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotTransmitReadyFlow(private val source: Flow<ZeroDTEOpeningPutIWMState>): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call collects source again, wrapping the caller's collector so every value
        // is negated.
        source.collect(NotTransmitReadyCollector(collector))
    }
}
