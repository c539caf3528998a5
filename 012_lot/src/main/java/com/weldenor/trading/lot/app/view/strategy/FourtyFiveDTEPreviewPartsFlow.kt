/*
 * Emits the order preview list of each upstream FourtyFiveDTEState.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FourtyFiveDTEPreviewPartsFlow(
    private val upstream: Flow<FourtyFiveDTEState>
) : Flow<List<FourtyFiveDTEState.PreviewPart>> {
    override suspend fun collect(collector: FlowCollector<List<FourtyFiveDTEState.PreviewPart>>) {
        upstream.collect { it ->
            collector.emit(it.orderPreview)
        }
    }
}
