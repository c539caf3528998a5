package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

/**
 * A true value leaves the source as is; only false forces a change.
 */
class SourceReset(private val view: EquityGrowthSystemView) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Without an insider licence, fall back to TWS as the source
        if (!value) view.ctrl.source = TitanSource.TWS
    }
}
