/*
 * Sends each received value's message to the downstream collector and suspends until that emit
 * returns.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage

import kotlinx.coroutines.flow.FlowCollector

class StrategyMessageFlowCollector<T>(private val downstream: FlowCollector<StrategyMessage>) :
    FlowCollector<T> {
    /**
     * A value that is not an IWMState throws ClassCastException here.
     */
    override suspend fun emit(value: T) = downstream.emit((value as IWMState).message)
}
