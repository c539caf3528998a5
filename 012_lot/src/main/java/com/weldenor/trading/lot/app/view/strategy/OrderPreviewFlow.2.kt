/*
 * Module-internal flow that reduces a stream of IncomeTradeState to their orderPreview lists by
 * routing collection through OrderPreviewCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OrderPreviewFlow(
    private val source: Flow<IncomeTradeState>
): Flow<List<OrderPreviewPart>> {
    override suspend fun collect(collector: FlowCollector<List<OrderPreviewPart>>) {
        // Each collector gets its own collection of the source.
        source.collect(OrderPreviewCollector(collector))
    }
}
