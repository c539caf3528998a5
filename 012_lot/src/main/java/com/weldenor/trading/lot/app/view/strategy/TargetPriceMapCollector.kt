/*
 * Forwards each view state's targetPriceLongPut downstream unchanged, null included, to a
 * collector of nullable doubles.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class TargetPriceMapCollector(private val collector: FlowCollector<Double?>): FlowCollector<SmartEntryOptionsViewState> {
        override suspend fun emit(value: SmartEntryOptionsViewState) {
                collector.emit(value.targetPriceLongPut)
        }
}
