/*
 * Casts each upstream value to VannaViewState and forwards its targetPriceLongPut downstream, so
 * any other value type throws ClassCastException.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class VannaViewTargetPriceFlowCollector<T>( private val downstream : FlowCollector<Double> ) : FlowCollector<T> {
    override suspend fun emit( value : T ) {
        ( value as VannaViewState ).targetPriceLongPut.also { downstream.emit( it ) }
    }
}
