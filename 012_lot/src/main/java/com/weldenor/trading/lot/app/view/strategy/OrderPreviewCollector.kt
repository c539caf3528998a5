/*
 * Passes each state's orderPreview list downstream unchanged, narrowing a FourDTEState stream to
 * its PreviewPart lists.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.strategy.FourDTEState.PreviewPart
import kotlinx.coroutines.flow.FlowCollector

class OrderPreviewCollector<T>(private val downstream: FlowCollector<List<PreviewPart>>):
        FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a FourDTEState throws ClassCastException.
        with (value as FourDTEState) { downstream.emit(orderPreview) }
    }
}
