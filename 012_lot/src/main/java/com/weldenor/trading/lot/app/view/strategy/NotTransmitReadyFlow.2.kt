/*
 * Adapts a source state flow into a Boolean flow that is true whenever transmitReady is false.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotTransmitReadyFlow<T>(private val source: Flow<T>): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(NotTransmitReadyCollector(collector))
    }
}
