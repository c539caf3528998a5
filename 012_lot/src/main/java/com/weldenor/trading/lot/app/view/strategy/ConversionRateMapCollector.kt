/*
 * Maps each received SmartEntryEquitiesState to a Triple of stock, rate-loading flag and
 * conversion rate, and forwards it downstream one for one.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Stock
import kotlinx.coroutines.flow.FlowCollector

class ConversionRateMapCollector<T>(
    private val collector: FlowCollector<Triple<Stock, Boolean, XBigNum>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a SmartEntryEquitiesState throws ClassCastException here.
        val entryState = value as SmartEntryEquitiesState
        collector.emit(
            Triple(entryState.stock, entryState.conversionRateLoading, entryState.conversionRate)
        )
    }
}
