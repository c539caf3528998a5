/*
 * Forwards only values that are TwsResponseWithRequestId and drops the rest, so placing it ahead
 * of OrderIdFilterCollector keeps that cast from failing.
 */
package com.weldenor.trading.ib.tws.api.command.highlevel

import com.weldenor.trading.ib.tws.api.response.TwsResponseWithRequestId
import kotlinx.coroutines.flow.FlowCollector

class ResponseTypeFilterCollector<T>(
    private val collector: FlowCollector<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        when (value) {
            is TwsResponseWithRequestId -> collector.emit(value)
        }
    }
}
