/*
 * Forwards each state's transmit flag, unchanged, to the downstream Boolean collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPut21View7Collector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a ZeroDTEOpeningPut21State fails this cast.
        downstream.emit((value as ZeroDTEOpeningPut21State).transmit)
    }
}
