/*
 * Adapts a source flow of FourDTEState values into a flow of their orderPreview lists, one per
 * source emission.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.strategy.FourDTEState.PreviewPart
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OrderPreviewFlow<T>(private val source: Flow<T>): Flow<List<PreviewPart>> {
    override suspend fun collect(collector: FlowCollector<List<PreviewPart>>) {
        // Each collect call collects source anew and emits one list per source value.
        source.collect(OrderPreviewCollector(collector))
    }
}
