/*
 * Exposes the preview parts of a SmartEntryOptionsViewState stream as a flow of lists, one
 * collection of the upstream per collect call.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Список частей превью опционной стратегии.
 */
class PreviewPartsFlow(private val upstream: kotlinx.coroutines.flow.Flow<SmartEntryOptionsViewState>) : Flow<List<SmartEntryOptionsViewState.PreviewPart>> {
    override suspend fun collect(collector: FlowCollector<List<SmartEntryOptionsViewState.PreviewPart>>) {
        // Each upstream state goes through a new PreviewPartsCollector that wraps this caller's
        // collector.
        upstream.collect(PreviewPartsCollector(collector))
    }

}
