/*
 * Exposes a TitanState flow as a flow of capital text-field states. Each collect call collects the
 * source anew and forwards only the capital of each value.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CapitalFlow(private val source: Flow<TitanState>) : Flow<LotTextFieldState<XBigNum>> {
	override suspend fun collect(collector: FlowCollector<LotTextFieldState<XBigNum>>) {
		source.collect(CapitalFlowCollector(collector))
	}
}
