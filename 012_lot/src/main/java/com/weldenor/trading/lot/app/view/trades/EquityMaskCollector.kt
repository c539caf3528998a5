/*
 * Passes each emitted Boolean to the equity curve controller as its mask value.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

internal class EquityMaskCollector(
    private val controller: TradesPaneController,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        controller.equityCurveController.setMaskValues(value)
    }
}
