package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow che estrae da ogni [LotTextFieldState] emesso dalla sorgente il solo [XBigNum] convertito
 * e lo ri-emette downstream.
 */
internal class ConvertedValueFlow(
    private val source: Flow<LotTextFieldState<XBigNum>>,
) : Flow<XBigNum> {
    override suspend fun collect(collector: FlowCollector<XBigNum>) {
        // A new collector wraps each downstream collector, so each collection of this flow gets
        // its own adapter, and the source is collected once per call.
        source.collect(ConvertedValueCollector(collector))
    }
}
