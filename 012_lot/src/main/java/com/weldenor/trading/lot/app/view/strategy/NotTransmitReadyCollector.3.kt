/*
 * Forwards each upstream state to a Boolean collector as the negation of its transmitReady flag;
 * values of any other type fail the cast.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class NotTransmitReadyCollector<T>(private val downstream: FlowCollector<Boolean>): FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(!(value as ZeroDTEOpeningPutIWMState).transmitReady)
    }
}
