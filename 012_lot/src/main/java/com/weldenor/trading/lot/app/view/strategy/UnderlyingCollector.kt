/*
 * Takes each smart-entry option state and emits its SmartEntryUnderlying downstream, unchanged and
 * in order, one output per input.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.SmartEntryUnderlying
import kotlinx.coroutines.flow.FlowCollector

internal class UnderlyingCollector<T>(
    private val downstream: FlowCollector<SmartEntryUnderlying>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {

        // T is not constrained, so a value of any other type throws ClassCastException at this
        // cast.
        val options = value as SmartEntryOptionsViewState

        with(options) {

            val underlying = options.underlying

            downstream.emit(
                value = underlying
            )
        }
    }
}
