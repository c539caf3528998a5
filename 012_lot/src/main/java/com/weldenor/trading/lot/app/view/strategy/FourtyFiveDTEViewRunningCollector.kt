/*
 * Adapts a Boolean collector to accept whole states, passing on only each state's running flag.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class FourtyFiveDTEViewRunningCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<FourtyFiveDTEState> {
    override suspend fun emit(value: FourtyFiveDTEState) {
        collector.emit(value.running)
    }
}
