/*
 * Adapts a Boolean collector to accept whole states, passing on only whether ignoring the
 * precondition is available.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class FourtyFiveDTEViewIgnorePreconditionCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<FourtyFiveDTEState> {
    override suspend fun emit(value: FourtyFiveDTEState) {
        collector.emit(value.ignorePreconditionAvailable)
    }
}
