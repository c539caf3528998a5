/*
 * Maps each state to its orderPreview list and emits it as received, so repeated identical lists
 * are emitted again rather than skipped.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OrderPreviewPartsFlow(private val source: Flow<ZeroDTEOpeningPutIWMState>) : Flow<List<ZeroDTEOpeningPutIWMState.PreviewPart>> {

    override suspend fun collect(collector: FlowCollector<List<ZeroDTEOpeningPutIWMState.PreviewPart>>) {
        // The lambda serves as the FlowCollector, so each emit suspends source until the
        // downstream collector has handled the list.
        source.collect { state -> collector.emit(state.orderPreview) }
    }
}
