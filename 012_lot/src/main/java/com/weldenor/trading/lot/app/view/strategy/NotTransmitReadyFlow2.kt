/*
 * Exposes a source state flow as Booleans that are true whenever transmitReady is false.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotTransmitReadyFlow2<T>(private val source: Flow<T>): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect call starts a fresh collection of source.
        source.collect(NotTransmitReadyCollector(collector))
    }
}
