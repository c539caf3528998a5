/*
 * Exposes a view-state flow as a flow of preview-part lists; each collection subscribes to the
 * upstream and routes its states through PreviewPartsCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreviewPartsFlow(
    private val upstream: Flow<SmartEntryOptionsViewState>
) : Flow<List<SmartEntryOptionsViewState.PreviewPart>> {

    override suspend fun collect(
        collector: FlowCollector<List<SmartEntryOptionsViewState.PreviewPart>>) {

        upstream.collect(PreviewPartsCollector(collector))
    }
}
