/*
 * Forwards each incoming view state's previewShortCall list of preview parts to the wrapped
 * downstream collector, one emission per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class PreviewPartsCollector(
    private val downstream: FlowCollector<List<SmartEntryOptionsViewState.PreviewPart>>
) : FlowCollector<SmartEntryOptionsViewState> {

    override suspend fun emit(value: SmartEntryOptionsViewState) = downstream.emit(value.previewShortCall)
}
