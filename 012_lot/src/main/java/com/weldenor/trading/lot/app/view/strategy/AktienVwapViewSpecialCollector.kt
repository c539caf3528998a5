/*
 * Emits true downstream for each upstream AktienVwapState that is not connected, and false
 * otherwise.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewSpecialCollector<S>(private val collector: FlowCollector<Boolean>) : FlowCollector<S> {

    override suspend fun emit(value: S) {
        // Values of other types fail this cast and throw.
        val aktienVwapState = value as AktienVwapState
        val isNotConnected = !aktienVwapState.connected
        collector.emit(isNotConnected)
    }

}
