/*
 * Emits true downstream for a state whose orderPreview has at least one part, and false for an
 * empty list; HasOrderPreviewFlow wraps its collectors in this.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class ZeroDTEOpeningPutIWMViewHasOrderPreviewCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<ZeroDTEOpeningPutIWMState> {
    override suspend fun emit(value: ZeroDTEOpeningPutIWMState) {
        downstream.emit(value.orderPreview.isNotEmpty())
    }
}
