/*
 * Adapts a downstream collector so that each view state it receives is forwarded as that state's
 * long call preview list.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewLambda5PreviewCollector(
    private val downstream: FlowCollector<List<SmartEntryOptionsViewState.PreviewPart>>
) : FlowCollector<SmartEntryOptionsViewState> {

    override suspend fun emit(value: SmartEntryOptionsViewState) {
        // The list is passed on as is, so an empty list is emitted rather than skipped.
        downstream.emit(value.previewLongCall)
    }
}
