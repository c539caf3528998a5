/*
 * Forwards the message of each upstream AktienVwapState to the downstream VwapMessage collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewMessageCollector<S>(private val collector: FlowCollector<VwapMessage>) : FlowCollector<S> {

    override suspend fun emit(value: S) {
        // Values of other types fail this cast and throw.
        val aktienVwapState = value as AktienVwapState
        val message = aktienVwapState.message
        collector.emit(message)
    }

}
