/*
 * Forwards each state's orderPreview to the downstream collector, suspending until it is accepted;
 * identical consecutive previews are not filtered out.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class OrderPreviewFlowCollector(
    private val downstream: FlowCollector<List<SpxIronCondorState.PreviewPart>>
) : FlowCollector<SpxIronCondorState> {
    override suspend fun emit(value: SpxIronCondorState) {
        downstream.emit(value.orderPreview)
    }
}
