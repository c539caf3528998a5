/*
 * Casts each upstream value to VannaViewState and forwards its transmit flag downstream, so any
 * other type throws ClassCastException.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class VannaViewTransmitFlowCollector<T>( private val downstream : FlowCollector<Boolean> ) : FlowCollector<T> {
    override suspend fun emit( value : T ) {
        ( value as VannaViewState ).transmit.also { downstream.emit( it ) }
    }
}
