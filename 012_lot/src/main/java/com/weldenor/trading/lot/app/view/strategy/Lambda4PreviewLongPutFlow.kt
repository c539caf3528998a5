/*
 * Maps a view-state flow to its previewLongPut lists; the upstream flow runs only while this flow
 * is being collected.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class Lambda4PreviewLongPutFlow(
    private val flow: Flow<SmartEntryOptionsViewState>
) : Flow<List<SmartEntryOptionsViewState.PreviewPart>> {
    override suspend fun collect(collector: FlowCollector<List<SmartEntryOptionsViewState.PreviewPart>>) {
        // Unchanged lists are emitted again, because nothing here filters out repeats.
        flow.collect(Lambda4PreviewLongPutCollector(collector))
    }
}
