/*
 * Adapts a boolean collector to take view states, passing on only each state's
 * ignorePreconditionAvailable flag, one emission per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

public class IgnorePreconditionCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<ZeroDTEClosingPutViewState> {
    override suspend fun emit(value: ZeroDTEClosingPutViewState) {
        downstream.emit(value.ignorePreconditionAvailable)
    }
}
