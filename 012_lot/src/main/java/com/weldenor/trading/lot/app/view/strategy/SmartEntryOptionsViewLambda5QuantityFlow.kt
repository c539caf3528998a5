/*
 * Projects a view state stream onto its nullable long call quantity, with the quantity collector
 * doing the per-state mapping.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewLambda5QuantityFlow(
    private val source: Flow<SmartEntryOptionsViewState>
) : Flow<Int?> {

    override suspend fun collect(collector: FlowCollector<Int?>) {
        // A new collector wraps each subscriber, so separate collections stay independent.
        source.collect(SmartEntryOptionsViewLambda5QuantityCollector(collector))
    }
}
