/*
 * Emits the negation of each upstream value, for example true becomes false, and a non-Boolean
 * value throws ClassCastException.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class VannaViewNegatedBooleanFlowCollector<T>( private val downstream : FlowCollector<Boolean> ) : FlowCollector<T> {
    override suspend fun emit( value : T ) {
        ( value as Boolean ).not().also { downstream.emit( it ) }
    }
}
