/*
 * Turns each SpxIronCondorState into a Boolean that says whether its order preview has entries.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class OrderPreviewNotEmptyCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<SpxIronCondorState> {

    override suspend fun emit(value: SpxIronCondorState) {
        // Emits for every state, even when the value repeats the previous one.
        downstream.emit(!value.orderPreview.isEmpty())
    }
}
