/*
 * Passes each upstream state's transmit flag unchanged to a Boolean collector; values of any other
 * type fail the cast.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TransmitCollector<T>(private val downstream: FlowCollector<Boolean>): FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as ZeroDTEOpeningPutIWMState).transmit )
    }
}
