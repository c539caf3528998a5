package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

/**
 * A `FlowCollector` that operates on a `Flow<VannaViewState>` and projects it to a `FlowCollector<String>` for
 * the price index display.
 *
 * @param downstream The `FlowCollector<String>` to which the projected `String` values are emitted.
 */
class PriceIndexDisplayFlowCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<VannaViewState> {
    /**
     * Extracts the price index display from the given [value] and
     * emits it to the downstream `FlowCollector<String>`.
     *
     * @param value The `VannaViewState` whose price index display is to be emitted.
     */
    override suspend fun emit(value: VannaViewState) = downstream.emit(
        value.priceIndexDisplay
    )
}
