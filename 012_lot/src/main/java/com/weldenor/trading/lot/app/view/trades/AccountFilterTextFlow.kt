/*
 * Exposes each state's account filter text as a String flow by wrapping the downstream collector
 * in AccountFilterTextCollector.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountFilterTextFlow(
    private val source: Flow<TradesPaneState>,
) : Flow<String> {
    /**
     * Completes or fails exactly when collecting source does.
     */
    override suspend fun collect(
        collector: FlowCollector<String>,
    ) = source.collect(
        AccountFilterTextCollector(
            collector = collector,
        ),
    )
}
