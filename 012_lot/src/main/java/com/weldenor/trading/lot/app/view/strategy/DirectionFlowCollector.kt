/*
 * Forwards the direction of each received VannaViewState to the downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Direction
import kotlinx.coroutines.flow.FlowCollector

class DirectionFlowCollector<T>(private val downstream: FlowCollector<Direction>): FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Any other input type throws ClassCastException here.
        value as VannaViewState
        downstream.emit(value.direction)
    }
}
