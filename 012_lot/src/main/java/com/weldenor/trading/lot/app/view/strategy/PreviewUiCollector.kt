/*
 * Turns each upstream value into a PreviewUi with computePreviewUi and forwards it downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class PreviewUiCollector<T> (private val downstream: FlowCollector<PreviewUi>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
       // Upstream values must be SmartEntryEquitiesState, or this cast throws ClassCastException.
       val state = value as SmartEntryEquitiesState
        downstream.emit(computePreviewUi(state))
    }
}
