/*
 * Forwards the conversionRate of each collected state to a collector of XBigNum values, one
 * emission per state, in upstream order.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum

import kotlinx.coroutines.flow.FlowCollector

class ConversionRateEmitter<T>(private val downstream: FlowCollector<XBigNum>) :
    FlowCollector<T> {

    override suspend fun emit(value: T) {
        val state = value as SmartEntryStocksState

        state.conversionRate.let { downstream.emit(it) }
    }
}
