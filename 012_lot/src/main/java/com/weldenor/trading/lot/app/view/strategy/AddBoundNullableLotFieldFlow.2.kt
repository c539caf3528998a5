/*
 * Each call to collect starts a new collection of source, with every element routed through
 * AddBoundNullableLotFieldCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AddBoundNullableLotFieldFlow(private val source: Flow<*>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) = source.collect(AddBoundNullableLotFieldCollector(collector))
}
