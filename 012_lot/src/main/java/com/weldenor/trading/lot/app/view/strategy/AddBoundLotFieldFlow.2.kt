/*
 * A flow adapter whose collect runs the source flow through AddBoundLotFieldCollector, so the
 * caller receives LotTextFieldState values.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AddBoundLotFieldFlow(private val source: Flow<*>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) = source.collect(AddBoundLotFieldCollector(collector))
}
