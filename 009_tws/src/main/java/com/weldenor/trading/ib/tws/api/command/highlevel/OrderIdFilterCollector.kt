/*
 * Forwards a response only when its requestId is in orderIds, checking the list again at each
 * emit.
 */
package com.weldenor.trading.ib.tws.api.command.highlevel

import com.weldenor.trading.ib.tws.api.response.TwsResponseWithRequestId
import kotlinx.coroutines.flow.FlowCollector

class OrderIdFilterCollector<T>(
    private val collector: FlowCollector<T>,
    private val orderIds: MutableList<Int>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value of any other type throws ClassCastException here.
        val response = value as TwsResponseWithRequestId
        if (orderIds.contains(response.requestId)) {
            collector.emit(value)
        }
    }
}
