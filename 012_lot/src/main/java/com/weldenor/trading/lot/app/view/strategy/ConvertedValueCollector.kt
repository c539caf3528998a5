/*
 * Unwraps each incoming LotTextFieldState and passes only its convertedValue to the wrapped
 * downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.FlowCollector

/** FlowCollector delegato del [ConvertedValueFlow]: ri-emette il solo convertedValue. */
internal class ConvertedValueCollector(
    private val downstream: FlowCollector<XBigNum>,
) : FlowCollector<LotTextFieldState<XBigNum>> {
    override suspend fun emit(value: LotTextFieldState<XBigNum>) {
        // Suspends until the downstream emit returns, so a slow downstream also slows the source
        // flow.
        downstream.emit(value.convertedValue)
    }
}
