/*
 * Adapts a downstream collector of preview-part lists to accept whole view states, passing on only
 * each state's previewLongPut.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class Lambda4PreviewLongPutCollector(
    private val collector: FlowCollector<List<SmartEntryOptionsViewState.PreviewPart>>
) : FlowCollector<SmartEntryOptionsViewState> {
    override suspend fun emit(value: SmartEntryOptionsViewState) {
        collector.emit(value.previewLongPut)
    }
}
