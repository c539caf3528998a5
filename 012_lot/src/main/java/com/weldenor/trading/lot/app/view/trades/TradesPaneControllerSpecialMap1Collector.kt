/*
 * Forwards only the systemCurrency of each configuration state downstream, one emission per
 * upstream value.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.config.PreConfiguration
import kotlinx.coroutines.flow.FlowCollector

/**
 * Just map `ConfigState -> systemCurrency: String` */
internal class TradesPaneControllerSpecialMap1Collector(private val downstream: FlowCollector<String>): FlowCollector<PreConfiguration.ConfigState> {
    override suspend fun emit(value: PreConfiguration.ConfigState) {
        // Repeated equal currencies are forwarded too; nothing is deduplicated here.
        downstream.emit(value.systemCurrency)
    }
}
