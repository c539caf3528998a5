/*
 * Forwards the capital of each TitanState to the downstream collector, one value in, one value
 * out. It suspends until the downstream emit finishes.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.FlowCollector

class CapitalFlowCollector(
	private val downstream: FlowCollector<LotTextFieldState<XBigNum>>
) : FlowCollector<TitanState> {
	override suspend fun emit(value: TitanState) {
		downstream.emit(value.capital)
	}
}
