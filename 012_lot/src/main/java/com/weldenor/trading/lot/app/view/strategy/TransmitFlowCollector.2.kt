/*
 * Emits each value's transmit flag downstream, and a value that is not an IWMState fails the cast.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TransmitFlowCollector<T>(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) = downstream.emit((value as IWMState).transmit)
}
